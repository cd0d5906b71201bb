/*
 * Builds the ExoPlayer MediaItem used to play a downloaded video, pulling its stored key set id
 * and format data from the local database by URL. When a tracking helper is passed and a key id is
 * stored, it first records several values on the helper. These are the download and expiration
 * dates, both remaining durations and an expired flag. Playback uses Widevine with the stored key
 * set id, and stream keys restrict the tracks when requested.
 */
package com.brentvatne.offline_module.download.model

import android.content.Context
import android.util.Log

import com.brentvatne.error_tracker.exo_tracker.util.ExoErrorTrackingHelper
import com.brentvatne.offline_module.download.data.OfflineLicenseHelperProvider
import com.brentvatne.offline_module.download.data.VideoDatabase
import com.brentvatne.offline_module.download.model.use_case.GetStreamKeyListDependsOnFormatDataJson
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.drm.DrmSession

class MediaItemFactory {

    companion object {
        fun buildMediaItem(
            context: Context,
            videoUrl: String,
            setStreamKey: Boolean,
            exoErrorTrackingHelper: ExoErrorTrackingHelper? = null,
        ): MediaItem {
            // A missing row leaves both values below null, which still produces a MediaItem, but
            // one with no key set id and no stream keys.
            val video = VideoDatabase.get(context).videoDao().get(videoUrl)

            val licenseKeyId = video?.licenseKeyId
            val formatDataJsonList = video?.formatDataJsonList
            Log.d("DOWNLOAD", "Building media item for $videoUrl")
            Log.d("DOWNLOAD", "License key id found? ${licenseKeyId != null}")

            if(licenseKeyId != null && exoErrorTrackingHelper != null)
            {
                try {
                    // video cannot be null here, because licenseKeyId was read from it and is
                    // non-null.
                    exoErrorTrackingHelper.rememberDownloadDate(video!!.downloadDate)
                    exoErrorTrackingHelper.rememberExpirationDate(video.expirationDate)

                    val offlineLicenseHelper = OfflineLicenseHelperProvider.get()
                    val remainingLicenseTime1 = offlineLicenseHelper.getLicenseDurationRemainingSec(licenseKeyId).first
                    val remainingLicenseTime2 = offlineLicenseHelper.getLicenseDurationRemainingSec(licenseKeyId).second

                    exoErrorTrackingHelper.rememberLicenseRemainingTime1(remainingLicenseTime1.toString())
                    exoErrorTrackingHelper.rememberLicenseRemainingTime2(remainingLicenseTime2.toString())

                    // The expired flag is "yes" only when both durations are zero or less. First 0
                    // with second 120 records "no", both at 0 records "yes", and first 50 records
                    // "no".
                    if (remainingLicenseTime1 <= 0) {

                        if (remainingLicenseTime2 <= 0) {
                            exoErrorTrackingHelper.rememberIsLicenseExpired("yes")
                        }
                        else
                        {
                            exoErrorTrackingHelper.rememberIsLicenseExpired("no")
                        }
                    }
                    else
                    {
                        exoErrorTrackingHelper.rememberIsLicenseExpired("no")
                    }
                }
                catch (drmSessionException: DrmSession.DrmSessionException){
                    drmSessionException.printStackTrace()
                    val drmSessionMessage = drmSessionException.message
                    val drmSessionCause = drmSessionException.cause
                    val drmSessionCauseMessage = drmSessionException.cause?.message
                    val drmSessionLocalizedMessage =  drmSessionException.localizedMessage

                    exoErrorTrackingHelper.rememberLicenseRemainingTime1("[$this $drmSessionMessage], [cause: $drmSessionCause $drmSessionCauseMessage $drmSessionLocalizedMessage] ")

                    exoErrorTrackingHelper.rememberIsLicenseExpired("drmSessionException")
                }
            }

            // Stream keys limit playback to the tracks described by the stored format data. When
            // setStreamKey is false or no format data is stored, the item has no track
            // restriction.
            return if (setStreamKey && formatDataJsonList != null) {
                val streamKeys = GetStreamKeyListDependsOnFormatDataJson()
                    .invoke(formatDataJsonList)
                MediaItem.Builder()
                    .setUri(videoUrl)
                    .setDrmUuid(C.WIDEVINE_UUID)
                    .setStreamKeys(streamKeys)
                    .setDrmKeySetId(licenseKeyId)
                    .setDrmMultiSession(true)
                    .build()
            } else {
                MediaItem.Builder()
                    .setUri(videoUrl)
                    .setDrmUuid(C.WIDEVINE_UUID)
                    .setDrmKeySetId(licenseKeyId)
                    .setDrmMultiSession(true)
                    .build()
            }
        }
    }
}
