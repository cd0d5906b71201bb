/*
 * Stores a downloaded Video in Room and builds its offline MediaItem through MediaItemFactory,
 * checking that the item plays from the stored key set id and stream keys. A fresh
 * OrderDataTracker behind the error tracking helper collects the licence facts the factory
 * remembers, which are read back as a key/value map. Three key sets cover a licence with time
 * left, one with none left, and one MediaDrm doesn't know.
 */
package com.brentvatne

import com.brentvatne.error_tracker.data_tracker.domain.model.Formatting.AdditionalDataFormatter
import com.brentvatne.error_tracker.data_tracker.util.OrderDataTracker
import com.brentvatne.error_tracker.exo_tracker.util.ExoErrorTrackingHelper
import com.brentvatne.offline_module.download.data.VideoDatabase
import com.brentvatne.offline_module.download.model.MediaItemFactory
import com.brentvatne.offline_module.download.model.Video
import com.brentvatne.offline_module.download.model.use_case.FormatData
import com.brentvatne.offline_module.download.model.use_case.GetFormatDataJsonListDependsOnFormatDataList
import com.brentvatne.stubs.ShadowMediaDrm
import com.google.android.exoplayer2.offline.StreamKey
import java.util.Date
import java.util.UUID
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MediaItemFactoryTest {

    /**
     * The stored formats are expected to become stream keys in this order, each with the same
     * three numbers.
     */
    private val formats = GetFormatDataJsonListDependsOnFormatDataList()(listOf(FormatData(0, 0, 1), FormatData(0, 1, 0)))

    /** Builds the item of a stored video and returns it with the licence facts the tracker remembered. */
    private fun build(url: String, keySetId: String): Pair<com.google.android.exoplayer2.MediaItem, Map<String, String>> {
        val video = Video(url, "A", "1", keySetId.toByteArray(), Date(5000), Date(5000), UUID.randomUUID(),
            UUID.randomUUID(), 0, formats, "user", "{}", null, null, Date(9000))
        TestHost.offMain { VideoDatabase.get(TestHost.app).videoDao().insert(video) }
        val tracker = OrderDataTracker()
        // A new tracker for each build keeps the facts of earlier builds out of the returned map.
        val helper = ExoErrorTrackingHelper.getInstance(tracker, TestHost.reactContext)
        val item = TestHost.offMain { MediaItemFactory.buildMediaItem(TestHost.app, url, true, helper) }
        return item to tracker.getAdditionalData(AdditionalDataFormatter()).associate { it["key"]!! to it["value"]!! }
    }

    @Test
    fun `a download plays from its key set and stream keys, with its licence state remembered`() {
        ShadowMediaDrm.addKeySet("live".toByteArray(), 3600, 1800)
        ShadowMediaDrm.addKeySet("expired".toByteArray(), 0, 0)

        val (item, live) = build("https://test/live.mpd", "live")
        assertArrayEquals("live".toByteArray(), item.localConfiguration!!.drmConfiguration!!.keySetId)
        assertEquals(listOf(StreamKey(0, 0, 1), StreamKey(0, 1, 0)), item.localConfiguration!!.streamKeys)
        // The two remaining times are the ones registered for "live" above, and the download date
        // is the row's Date(5000).
        assertEquals(listOf("no", "3600", "1800", Date(5000).toString()),
            listOf(live["is_license_expired"], live["license_remaining_time_1"], live["license_remaining_time_2"], live["download_date"]))

        assertEquals("yes", build("https://test/expired.mpd", "expired").second["is_license_expired"])
        // "unknown" was never registered, so the key set lookup fails and the state reads
        // drmSessionException.
        assertEquals("drmSessionException", build("https://test/unknown.mpd", "unknown").second["is_license_expired"])
    }
}
