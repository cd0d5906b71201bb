/*
 * Collects player state for error reports. The remember methods store the latest value under fixed
 * keys as additional data, the on methods append string-map events to the ordered history, and
 * rememberTags keeps custom tags locally. trackError builds one error line and emits it with the
 * formatted additional data, the formatted history and a copy of the tags through the player event
 * emitter. All data but the tags lives in the OrderDataTrackerService passed to the factory, so
 * trackers given the same service share one history. The keys are registered in init, so remember
 * calls work right after construction.
 */
package com.brentvatne.error_tracker.exo_tracker.util

import android.util.Log
import com.brentvatne.error_tracker.data_tracker.domain.model.Formatting.AdditionalDataFormatter
import com.brentvatne.error_tracker.data_tracker.domain.model.Formatting.OrderDataFormatter
import com.brentvatne.error_tracker.data_tracker.domain.services.order_data.OrderDataTrackerService
import com.brentvatne.error_tracker.exo_tracker.util.player_event_emitter.PlayerEventEmitter
import com.facebook.react.bridge.ReactContext
import unnamed.simpleName

/**
 * Keeps the remembered player values as additional data and the player events as the ordered
 * history of the order data service, and sends both with the custom tags when an error is tracked.
 */
class ExoErrorTracker private constructor(
    private val orderDataTrackerService: OrderDataTrackerService,
    private val context: ReactContext
) {

    /**
     * Tags live here, not in the service, so clearAllData leaves them; only clearRememberedTags
     * empties them.
     */
    private val tags = HashMap<String, String>()

    init {
        // Registration must come first: OrderDataTracker drops values set for unregistered keys,
        // as DataTrackerTest shows, so without this every remember call would be lost.
        REMEMBERED_KEYS.forEach { orderDataTrackerService.registerAdditionalDataKey(it) }
    }

    fun rememberSessionDuration(minutes: Long) = remember(SESSION_DURATION, minutes)

    fun rememberLicenseRemainingTime1(time1: String) = remember(LICENSE_REMAINING_TIME_1, time1)

    fun rememberLicenseRemainingTime2(time2: String) = remember(LICENSE_REMAINING_TIME_2, time2)

    fun rememberIsLicenseExpired(value: String) = remember(IS_LICENSE_EXPIRED, value)

    fun rememberExpirationDate(date: String) = remember(EXPIRATION_DATE, date)

    fun rememberDownloadDate(date: String) = remember(DOWNLOAD_DATE, date)

    fun rememberPlayerState(state: String) = remember(PLAYER_STATE, state)

    fun rememberAudioFormat(format: String) = remember(AUDIO_FORMAT, format)

    fun rememberVideoFormat(format: String) = remember(VIDEO_FORMAT, format)

    fun rememberSubtitlesFormat(format: String) = remember(SUBTITLES_FORMAT, format)

    /**
     * putAll merges: a tag given again overwrites its old value, and other tags stay.
     */
    fun rememberTags(tagMap: Map<String, String>) = tags.putAll(tagMap)

    fun clearRememberedTags() = tags.clear()

    /**
     * Each event is stored under its event key as a map of text fields; numbers and booleans are
     * turned into strings first.
     */
    fun onQualityChange(quality: String) = addEvent(QUALITY_CHANGE, "quality" to quality)

    /**
     * The response codes go in as the map's toString text, for example {200=OK}.
     */
    fun onNewPlayerRequest(
        uri: String,
        responseCodes: Map<String, String>,
        loadDuration: String,
        bufferedDuration: String
    ) = addEvent(
        PLAYER_REQUEST,
        "uri" to uri,
        "response_codes" to responseCodes.toString(),
        "load_duration" to loadDuration,
        "buffered_duration" to bufferedDuration
    )

    fun onRequestFailed(
        uri: String,
        responseCodes: Map<String, String>,
        loadDuration: String,
        error: String,
        wasCanceled: Boolean,
        bufferedDuration: String
    ) = addEvent(
        REQUEST_FAILED,
        "uri" to uri,
        "response_codes" to responseCodes.toString(),
        "load_duration" to loadDuration,
        "error" to error,
        "was_canceled" to wasCanceled.toString(),
        "buffered_duration" to bufferedDuration
    )

    fun onSeek(direction: String, minutes: Long) =
        addEvent(SEEK, "direction" to direction, "minutes" to minutes.toString())

    fun onVideoStop(minutes: Long) = addEvent(VIDEO_STOP, "minutes" to minutes.toString())

    fun onVideoResumed(minutes: Long) = addEvent(VIDEO_RESUMED, "minutes" to minutes.toString())

    fun onPlayerStateChange(state: String) = addEvent(PLAYER_STATE_CHANGE, "state" to state)

    fun onNewAudioFormat(format: String) = addEvent(NEW_AUDIO_FORMAT, "format" to format)

    fun onNewVideoFormat(format: String) = addEvent(NEW_VIDEO_FORMAT, "format" to format)

    fun onNewSubtitlesFormat(format: String) = addEvent(NEW_SUBTITLES_FORMAT, "format" to format)

    /**
     * Sends the error with everything remembered so far; false when it could not be sent.
     */
    fun trackError(
        throwable: Throwable,
        positionInMinutes: Long,
        reactMessage: String,
        isOnline: Boolean,
        playbackParameters: String
    ): Boolean {
        // Joins the simpleName() text of the throwable, its message (the text "null" when it has
        // none), the position in minutes and the other arguments into one line.
        val error = "${throwable.simpleName()}: ${throwable.message}, position: $positionInMinutes min, " +
            "react message: $reactMessage, online: $isOnline, playback parameters: $playbackParameters"
        return try {
            // Everything is read at send time; the tags are copied into a new HashMap, so later
            // rememberTags or clearRememberedTags calls do not change what was handed over.
            // Nothing is cleared after sending.
            PlayerEventEmitter.getSingletonInstance(context).emitPlayerError(
                error,
                orderDataTrackerService.getAdditionalData(AdditionalDataFormatter()),
                orderDataTrackerService.getOrderData(OrderDataFormatter()),
                HashMap(tags)
            )
            true
        } catch (e: Exception) {
            Log.e("exo_error_tracker", "couldn't send the player error", e)
            false
        }
    }

    /**
     * With OrderDataTracker the registered keys survive and their values read "not set"
     * afterwards, as DataTrackerTest shows.
     */
    fun clearAllData() = orderDataTrackerService.clearAllData()

    private fun remember(key: String, value: Any) = orderDataTrackerService.setAdditionalData(key, value)

    /**
     * The pairs become one map; a field name given twice keeps its last value.
     */
    private fun addEvent(key: String, vararg values: Pair<String, String>) =
        orderDataTrackerService.addOrderData(key, mapOf(*values))

    companion object Factory {
        const val SESSION_DURATION = "session_duration"
        const val LICENSE_REMAINING_TIME_1 = "license_remaining_time_1"
        const val LICENSE_REMAINING_TIME_2 = "license_remaining_time_2"
        const val IS_LICENSE_EXPIRED = "is_license_expired"
        const val EXPIRATION_DATE = "expiration_date"
        const val DOWNLOAD_DATE = "download_date"
        const val PLAYER_STATE = "player_state"
        const val AUDIO_FORMAT = "audio_format"
        const val VIDEO_FORMAT = "video_format"
        const val SUBTITLES_FORMAT = "subtitles_format"

        const val QUALITY_CHANGE = "quality_change"
        const val PLAYER_REQUEST = "player_request"
        const val REQUEST_FAILED = "request_failed"
        const val SEEK = "seek"
        const val VIDEO_STOP = "video_stop"
        const val VIDEO_RESUMED = "video_resumed"
        const val PLAYER_STATE_CHANGE = "player_state_change"
        const val NEW_AUDIO_FORMAT = "new_audio_format"
        const val NEW_VIDEO_FORMAT = "new_video_format"
        const val NEW_SUBTITLES_FORMAT = "new_subtitles_format"

        // Only these ten keys are registered; the event keys above are used as history keys only.
        private val REMEMBERED_KEYS = listOf(
            SESSION_DURATION, LICENSE_REMAINING_TIME_1, LICENSE_REMAINING_TIME_2, IS_LICENSE_EXPIRED,
            EXPIRATION_DATE, DOWNLOAD_DATE, PLAYER_STATE, AUDIO_FORMAT, VIDEO_FORMAT, SUBTITLES_FORMAT
        )

        // Each call builds a new tracker with its own empty tags and registers the keys again on
        // the given service.
        fun newInstance(orderDataTrackerService: OrderDataTrackerService, context: ReactContext) =
            ExoErrorTracker(orderDataTrackerService, context)
    }
}
