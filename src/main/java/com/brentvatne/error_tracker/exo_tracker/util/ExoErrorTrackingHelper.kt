/*
 * Adapts ExoPlayer analytics callbacks and app events into calls on an ExoErrorTracker, turning
 * raw objects into the strings and minute values that tracker takes. The companion's getInstance
 * builds the tracker and two use cases: one strips parameters from URIs and one reads a response
 * code from headers. The constructor seeds every remembered license and date field with
 * DEFAULT_REMEMBER_DATA, then starts a looper. That looper calls onSessionDurationUpdate
 * periodically, so sessionDuration is state shared between the timer and clearData.
 */
package com.brentvatne.error_tracker.exo_tracker.util

import com.brentvatne.error_tracker.data_tracker.domain.services.order_data.OrderDataTrackerService
import com.facebook.react.bridge.ReactContext
import com.google.android.exoplayer2.Format
import com.google.android.exoplayer2.PlaybackParameters
import com.google.android.exoplayer2.analytics.AnalyticsListener
import com.google.android.exoplayer2.source.LoadEventInfo
import com.google.android.exoplayer2.source.MediaLoadData
import com.mirelor.tv.player.ui.helpers.use_case.GetPotentialCodeResponse
import com.mirelor.tv.player.ui.helpers.use_case.GetUriWithoutParams
import unnamed.millisecondsToMinutes
import java.io.IOException
import java.util.Date

class ExoErrorTrackingHelper private constructor(private val exoTracker: ExoErrorTracker, private val getUriWithoutParams: GetUriWithoutParams, private val getPotentialCodeResponse: GetPotentialCodeResponse) {

    /**
     * Counts looper ticks since construction or the last clearData; it is not a time in
     * milliseconds, and each change is pushed to the tracker.
     */
    private var sessionDuration: Long = 0L

    // Bumps the session duration once every SESSION_UPDATE_PERIOD
    private val taskLooper: TaskLooper = TaskLooper(SESSION_UPDATE_PERIOD) { onSessionDurationUpdate() }

    /**
     * Property initializers and init blocks run top to bottom, so taskLooper must stay declared
     * above this block for start() to work. Each seeded field holds DEFAULT_REMEMBER_DATA until a
     * remember call replaces it.
     */
    init {
        exoTracker.rememberSessionDuration(sessionDuration)
        exoTracker.rememberLicenseRemainingTime1(DEFAULT_REMEMBER_DATA)
        exoTracker.rememberLicenseRemainingTime2(DEFAULT_REMEMBER_DATA)
        exoTracker.rememberIsLicenseExpired(DEFAULT_REMEMBER_DATA)
        exoTracker.rememberExpirationDate(DEFAULT_REMEMBER_DATA)
        exoTracker.rememberDownloadDate(DEFAULT_REMEMBER_DATA)
        taskLooper.start()
    }

    fun addCustomErrorData(tagMap: Map<String, String>) = exoTracker.rememberTags(tagMap)

    fun clearCustomErrorData() = exoTracker.clearRememberedTags()

    fun rememberLicenseRemainingTime1(time1: String) =
        exoTracker.rememberLicenseRemainingTime1(time1)


    fun rememberLicenseRemainingTime2(time2: String) =
        exoTracker.rememberLicenseRemainingTime2(time2)


    fun rememberIsLicenseExpired(value: String) =
        exoTracker.rememberIsLicenseExpired(value)


    /**
     * Date.toString() uses the default time zone and a fixed English layout, so the stored string
     * depends on device settings.
     */
    fun rememberDownloadDate(downloadDate: Date) =
        exoTracker.rememberDownloadDate(downloadDate.toString())


    fun rememberExpirationDate(expirationDate: Date) =
        exoTracker.rememberExpirationDate(expirationDate.toString())

    fun rememberPlayerState(state: String) = exoTracker.rememberPlayerState(state)

    /**
     * The position comes in as milliseconds and is converted with millisecondsToMinutes; the
     * Boolean is whatever trackError returns, passed back unchanged.
     */
    fun onError(
        throwable: Throwable,
        playerPosition: Long,
        isOnline: Boolean,
        reactMessage: String,
        playbackParameters: PlaybackParameters
    ): Boolean = exoTracker.trackError(
        throwable,
        playerPosition.millisecondsToMinutes(),
        reactMessage,
        isOnline,
        playbackParameters.toString()
    )

    /**
     * Resets the counter but neither stops the looper nor pushes the zero, so the tracker keeps
     * the old duration until the next tick stores 1.
     */
    fun clearData() {
        exoTracker.clearAllData()
        sessionDuration = 0
    }

    fun onSessionDurationUpdate() {
        sessionDuration++
        exoTracker.rememberSessionDuration(sessionDuration)
    }

    fun onQualityChange(quality: String) = exoTracker.onQualityChange(quality)

    fun onNewPlayerRequest(
        eventTime: AnalyticsListener.EventTime,
        loadEventInfo: LoadEventInfo,
        mediaLoadData: MediaLoadData,
    ) {
        // Durations are sent as plain decimal strings, e.g. a 1234 ms load becomes "1234".
        exoTracker.onNewPlayerRequest(
            getUriWithoutParams(loadEventInfo.uri),
            getPotentialCodeResponse(loadEventInfo.responseHeaders),
            loadEventInfo.loadDurationMs.toString(),
            eventTime.totalBufferedDurationMs.toString()
        )
    }

    fun onRequestFailed(
        eventTime: AnalyticsListener.EventTime,
        loadEventInfo: LoadEventInfo,
        mediaLoadData: MediaLoadData,
        error: IOException,
        wasCanceled: Boolean,
    ) {
        // The error text interpolates the exception's toString, which already holds its class name
        // and message, and then adds the message again; a null message prints as "null".
        exoTracker.onRequestFailed(
            getUriWithoutParams(loadEventInfo.uri),
            getPotentialCodeResponse(loadEventInfo.responseHeaders),
            loadEventInfo.loadDurationMs.toString(),
            "class: ${error} message: ${error.message}",
            wasCanceled,
            eventTime.totalBufferedDurationMs.toString()
        )
    }

    fun onSeek(direction: String, time: Long) {
        exoTracker.onSeek(
            direction,
            time.millisecondsToMinutes()
        )
    }

    fun onVideoStop(time: Long) = exoTracker.onVideoStop(time.millisecondsToMinutes())

    fun onVideoResumed(time: Long) = exoTracker.onVideoResumed(time.millisecondsToMinutes())

    fun onPlayerStateChange(state: String) = exoTracker.onPlayerStateChange(state)


    /**
     * Kotlin's toString on a null Format yields "null", so a missing format is both remembered and
     * reported with that string.
     */
    fun onNewAudioFormat(format: Format?) {
        exoTracker.rememberAudioFormat(format.toString())
        exoTracker.onNewAudioFormat(format.toString())
    }

    fun onNewSubtitlesFormat(format: Format?) {
        exoTracker.rememberSubtitlesFormat(format.toString())
        exoTracker.onNewSubtitlesFormat(format.toString())
    }

    fun onNewVideoFormat(format: Format?) {
        exoTracker.rememberVideoFormat(format.toString())
        exoTracker.onNewVideoFormat(format.toString())
    }

    companion object Factory {

        private const val DEFAULT_REMEMBER_DATA = "not_set"

        const val SESSION_UPDATE_PERIOD = 60000L

        /**
         * Each call makes a new tracker and starts a new looper; nothing is cached here. A null
         * service falls back to OrderDataTrackerService.Factory.getInstance().
         */
        fun getInstance(
            orderDataTrackerService: OrderDataTrackerService? = null,
            context: ReactContext
        ): ExoErrorTrackingHelper =
            ExoErrorTrackingHelper(
                exoTracker = ExoErrorTracker.Factory.newInstance(
                    orderDataTrackerService
                        ?: OrderDataTrackerService.Factory.getInstance(),
                    context
                ),
                getUriWithoutParams = GetUriWithoutParams(),
                getPotentialCodeResponse = GetPotentialCodeResponse()
            )
    }
}
