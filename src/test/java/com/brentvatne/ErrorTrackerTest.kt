/*
 * Feeds ExoErrorTrackingHelper and PlayerEventEmitter made-up player events and reads back what
 * they emit to JavaScript through TestHost.events. The first test fills the helper with tags, a
 * player state, a manifest request and a seek, and advances the main looper clock. It then checks
 * the playback_error event's text, its static_info and order_info key/value arrays, and its tags
 * map. The other tests check that a dropped helper can be collected, and that initialisation
 * errors carry type, text and place to the context handed over last.
 */
package com.brentvatne

import android.net.Uri
import android.os.Looper
import com.brentvatne.error_tracker.exo_tracker.util.ExoErrorTrackingHelper
import com.brentvatne.error_tracker.exo_tracker.util.player_event_emitter.PlayerEventEmitter
import com.brentvatne.stubs.hostReactContext
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.PlaybackParameters
import com.google.android.exoplayer2.Timeline
import com.google.android.exoplayer2.analytics.AnalyticsListener
import com.google.android.exoplayer2.source.LoadEventInfo
import com.google.android.exoplayer2.source.MediaLoadData
import com.google.android.exoplayer2.upstream.DataSpec
import java.lang.ref.WeakReference
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ErrorTrackerTest {

    /**
     * The last argument is the total buffered duration in ms; the others put the event at time
     * zero on an empty timeline.
     */
    private val eventTime = AnalyticsListener.EventTime(0, Timeline.EMPTY, 0, null, 0, Timeline.EMPTY, 0, null, 0, 1500)

    /**
     * After the headers come the elapsed realtime, a load duration of 30 ms and 100 bytes loaded.
     */
    private fun loadEventInfo(uri: String, headers: Map<String, List<String>>) =
        LoadEventInfo(1, DataSpec(Uri.parse(uri)), Uri.parse(uri), headers, 0, 30, 100)

    @Test
    fun `a playback error reaches JavaScript with the remembered values, the history and the tags`() {
        val helper = ExoErrorTrackingHelper.getInstance(context = TestHost.reactContext)
        helper.addCustomErrorData(mapOf("user" to "u1"))
        helper.rememberPlayerState("buffering")
        helper.onNewPlayerRequest(
            eventTime,
            loadEventInfo("https://cdn.test/a.mpd?token=secret", mapOf("Status" to listOf("HTTP/1.1 206", "x"))),
            MediaLoadData(C.DATA_TYPE_MANIFEST)
        )
        helper.onSeek("forward", 120_000)
        // Advancing the main looper's clock by one minute drives the session clock, which is why
        // session_duration reads "1" below.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1))

        // The position of 180_000 ms is expected to appear as "3 min" in the error text.
        assertTrue(helper.onError(IllegalStateException("decoder died"), 180_000, true, "js", PlaybackParameters.DEFAULT))

        val (name, event) = TestHost.events.last()
        assertEquals(PlayerEventEmitter.EMITTER_NAME, name)
        assertEquals("playback_error", event.getString("error_type"))
        assertTrue(event.getString("error"), event.getString("error").startsWith("IllegalStateException: decoder died, position: 3 min"))
        val staticInfo = event.getArray("static_info").maps().associate { it.getString("key") to it.getString("value") }
        assertEquals("1", staticInfo["session_duration"])
        assertEquals("buffering", staticInfo["player_state"])
        // No media item was built from a download here, so the download date stays not_set.
        assertEquals("not_set", staticInfo["download_date"])
        val orderInfo = event.getArray("order_info").maps()
        assertEquals(listOf("player_request", "seek"), orderInfo.map { it.getString("key") })
        val request = orderInfo[0].getString("data")
        // The query string is expected to be cut from the logged URI, and only the first Status
        // header value kept.
        assertTrue(request, request.contains("uri=https://cdn.test/a.mpd,") && request.contains("{Status=HTTP/1.1 206}"))
        assertEquals("u1", event.getMap("tags").getString("user"))
    }

    @Test
    fun `a helper that the player drops is not kept running by its session clock`() {
        var helper: ExoErrorTrackingHelper? = ExoErrorTrackingHelper.getInstance(context = TestHost.reactContext)
        val dropped = WeakReference(helper)
        // After this only the weak reference points at the helper from the test, so anything it
        // schedules on the main looper must not keep it reachable.
        helper = null

        // Up to ten collections, 50 ms apart, give the collector its chance before the reference
        // is checked.
        repeat(10) { if (dropped.get() != null) { System.gc(); Thread.sleep(50) } }
        assertNull(dropped.get())
    }

    @Test
    fun `an initialisation error carries its type, text and place`() {
        PlayerEventEmitter.getSingletonInstance(TestHost.reactContext)
            .emitInitializationPlayerError(IllegalArgumentException("no surface"), "setup")

        val (_, event) = TestHost.events.last()
        assertEquals("player_initialization_error", event.getString("error_type"))
        assertEquals("IllegalArgumentException: no surface", event.getString("error"))
        assertEquals("setup", event.getString("error_place"))

        // After a JavaScript reload the player hands over the new context.
        val reloaded = CopyOnWriteArrayList<String>()
        // getSingletonInstance is expected to take the context passed in, so this error reaches
        // only the new host.
        PlayerEventEmitter.getSingletonInstance(hostReactContext(TestHost.app) { name, _ -> reloaded.add(name) })
            .emitInitializationPlayerError(IllegalArgumentException("no surface"), "setup")
        assertEquals(listOf(PlayerEventEmitter.EMITTER_NAME), reloaded)
    }
}
