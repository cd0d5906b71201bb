/*
 * Chooses which DASH tracks to download from a DownloadHelper, naming each by period, adaptation
 * set and representation index.
 */
package com.brentvatne.offline_module.download.model.use_case

import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.offline.DownloadHelper
import com.google.android.exoplayer2.source.dash.manifest.DashManifest
import javax.inject.Inject
import kotlin.math.abs

class GetFormatsToDownload @Inject constructor() {

    /**
     * In each period: the video track whose bitrate is nearest the requested one, and every audio
     * and text track.
     */
    operator fun invoke(bitrate: Int, helper: DownloadHelper): List<FormatData> {
        // The helper must hold a DASH manifest, or the cast throws.
        val manifest = helper.manifest as DashManifest
        val formats = mutableListOf<FormatData>()
        for (periodIndex in 0 until manifest.periodCount) {
            var video: FormatData? = null
            var videoBitrate = 0
            manifest.getPeriod(periodIndex).adaptationSets.forEachIndexed { groupIndex, adaptationSet ->
                adaptationSet.representations.forEachIndexed { streamIndex, representation ->
                    val formatData = FormatData(periodIndex, groupIndex, streamIndex)
                    when (adaptationSet.type) {
                        C.TRACK_TYPE_VIDEO -> {
                            val trackBitrate = representation.format.bitrate
                            // Video tracks of every video adaptation set in the period compete,
                            // and strict < keeps the first of two equally near ones. Example:
                            // asking for 2,000,000 with tracks of 500,000 and 2,000,000 gives
                            // distances 1,500,000 then 0, so the second wins.
                            if (video == null || abs(trackBitrate - bitrate) < abs(videoBitrate - bitrate)) {
                                video = formatData
                                videoBitrate = trackBitrate
                            }
                        }
                        // Tracks of any other type are skipped.
                        C.TRACK_TYPE_AUDIO, C.TRACK_TYPE_TEXT -> formats.add(formatData)
                    }
                }
            }
            // The chosen video goes after the audio and text tracks of its period; a period
            // without video adds none.
            video?.let { formats.add(it) }
        }
        return formats
    }
}
