/*
 * Unit tests for the two trackers, run under Robolectric: DataTracker's registration rules,
 * per-key bounds, clearing and formatting, and OrderDataTracker's capped history and its
 * additional values kept only for registered keys.
 */
package com.brentvatne

import com.brentvatne.error_tracker.data_tracker.domain.model.DataTrackItem
import com.brentvatne.error_tracker.data_tracker.domain.model.Formatting.AdditionalDataFormatter
import com.brentvatne.error_tracker.data_tracker.domain.model.Formatting.OrderDataFormatter
import com.brentvatne.error_tracker.data_tracker.domain.services.Default_tracker.Formatter
import com.brentvatne.error_tracker.data_tracker.domain.use_case.CanKeyBeTracked
import com.brentvatne.error_tracker.data_tracker.util.DataTracker
import com.brentvatne.error_tracker.data_tracker.util.OrderDataTracker
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DataTrackerTest {

    // The caller's formatter: each key with its values, then the additional data.
    private val formatter = object : Formatter {
        // Sorting the keys makes the text independent of map order, and each item is shown by its
        // data values only, without times.
        override fun format(trackData: Map<String, DataTrackItem>, additionalData: Map<String, Any>) =
            trackData.toSortedMap().map { (key, item) -> "$key=${item.data.map { it.data }}" }.toString() +
                additionalData.toSortedMap()
    }

    @Test
    fun `keyed data is kept only for registered keys, bounded per key`() {
        val tracker = DataTracker(CanKeyBeTracked())
        // Tracking and additional data are refused while their keys are unregistered.
        assertFalse(tracker.track("quality", "720p"))
        assertFalse(tracker.registerTrackKey("quality", 2))
        assertTrue(tracker.registerTrackKey("quality", 5))
        assertFalse(tracker.addAdditionalData("device", "tv"))
        tracker.registerAdditionalDataKey("device")
        listOf("360p", "480p", "720p").forEach { assertTrue(tracker.track("quality", it)) }
        assertTrue(tracker.addAdditionalData("device", "tv"))

        // Of three tracked values only the two newest remain, oldest first.
        assertEquals("[quality=[480p, 720p]]{device=tv}", tracker.getData(formatter))

        tracker.clear()
        // clear empties each key's values and resets additional values to "not set", but keeps the
        // registrations, so tracking works again right after.
        assertEquals("[quality=[]]{device=not set}", tracker.getData(formatter))
        assertTrue(tracker.track("quality", "1080p"))
        // clearKeys drops the registrations themselves, so tracking fails and getData has nothing
        // left to show.
        tracker.clearKeys()
        assertFalse(tracker.track("quality", "1080p"))
        assertEquals("[]{}", tracker.getData(formatter))
    }

    @Test
    fun `the event history keeps the newest items and drops values of unregistered keys`() {
        val tracker = OrderDataTracker()
        // With a cap of 2, adding a, b and c drops a and keeps b and c, oldest first.
        tracker.setMaxStackSize(2)
        assertFalse(tracker.addOrderData("a", 1))
        assertFalse(tracker.addOrderData("b", 2))
        assertTrue(tracker.addOrderData("c", 3))
        tracker.registerAdditionalDataKey("state")
        tracker.setAdditionalData("state", "playing")
        // A value for an unregistered key is not kept: the check below lists only state.
        tracker.setAdditionalData("unknown", "x")

        assertEquals(listOf("b" to "2", "c" to "3"), tracker.getOrderData(OrderDataFormatter()).map { it["key"] to it["data"] })
        assertEquals(listOf(mapOf("key" to "state", "value" to "playing")), tracker.getAdditionalData(AdditionalDataFormatter()))

        // clearAllData empties the history and resets registered values to "not set" while keeping
        // their keys.
        tracker.clearAllData()
        assertEquals(emptyList<Any>(), tracker.getOrderData(OrderDataFormatter()))
        assertEquals(listOf(mapOf("key" to "state", "value" to "not set")), tracker.getAdditionalData(AdditionalDataFormatter()))
    }

}
