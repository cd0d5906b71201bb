/*
 * Watches one video's DASH download on the shared DownloadManager. When the download completes, it
 * writes the video's database record and schedules its license jobs; when it fails, it releases
 * the offline license. It also reacts to unmet download requirements: lost network or low storage
 * pauses the manager, force-stops this video's download and sends a downloadError event to JS. The
 * listener recognises its download by comparing the request id with videoDto.url. It removes
 * itself from the manager once that download completes or fails, so each instance serves one
 * download.
 */
package com.brentvatne.offline_module.download.model

import android.util.Log
import com.brentvatne.offline_module.download.ForceStopDownloadingHelper
import com.brentvatne.offline_module.download.data.OfflineLicenseHelperProvider
import com.brentvatne.offline_module.download.data.VideoDatabase
import com.brentvatne.offline_module.download.model.js_communication.DownloadErrorInfo
import com.brentvatne.offline_module.download.util.ReactDownloadMethodManager
import com.brentvatne.offline_module.download.util.TimeCounter
import com.brentvatne.offline_module.react.OfflineModuleEventEmitter
import com.facebook.react.bridge.ReactContext
import com.google.android.exoplayer2.drm.OfflineLicenseHelper
import com.google.android.exoplayer2.offline.Download
import com.google.android.exoplayer2.offline.DownloadManager
import com.google.android.exoplayer2.scheduler.Requirements
import java.util.Date
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import unnamed.secondsToMilliSeconds

/**
 * licenseKeyId is the offline license key set, used both to read remaining durations and to
 * release the license; formatDataListJson is stored unchanged in the Video record.
 */
class CompletionListener(
    private val context: ReactContext,
    private val videoDto: VideoDto,
    private val licenseKeyId: ByteArray,
    private val formatDataListJson: List<String>,
    private val userId: String,
) : DownloadManager.Listener {

    private val videoDao: VideoDao = VideoDatabase.get(context).videoDao()
    private val offlineLicenseHelper: OfflineLicenseHelper =
        OfflineLicenseHelperProvider.get()
    private val reactDownloadMethodManager = ReactDownloadMethodManager.getSingletonInstance()
    private val offlineEventEmitter: OfflineModuleEventEmitter =
        OfflineModuleEventEmitter.getSingleton(context)
    private val timeCounter:TimeCounter = TimeCounter()

    override fun onRequirementsStateChanged(
        downloadManager: DownloadManager,
        requirements: Requirements,
        notMetRequirements: Int,
    ) {
        Log.d(
            "requirements_",
            "requirements requiments state change: " +
                " is network required ${downloadManager.requirements.isNetworkRequired}" +
                " is not low space required ${downloadManager.requirements.isStorageNotLowRequired}" +
                "  is charging required ${downloadManager.requirements.isChargingRequired}" +
                " is unmetred network required ${downloadManager.requirements.isUnmeteredNetworkRequired}" +
                "  is idle required ${downloadManager.requirements.isIdleRequired}"
        )
        Log.d("requirements_", "on reguiments state change, not met requirements: $notMetRequirements")
        // notMetRequirements is a bit mask compared with ==, so each branch runs only when that
        // flag is the sole unmet requirement; a mask with both network and storage bits set
        // matches neither branch.
        if (notMetRequirements == Requirements.NETWORK) {
            onLoseNetwork(downloadManager)
        }
        if(notMetRequirements == Requirements.DEVICE_STORAGE_NOT_LOW){
            onLowStorage(downloadManager)
        }
        super.onRequirementsStateChanged(downloadManager, requirements, notMetRequirements)
    }

    override fun onWaitingForRequirementsChanged(
        downloadManager: DownloadManager,
        waitingForRequirements: Boolean
    ) {
        // This reads the manager's current unmet mask, so low storage also stops the download when
        // only the waiting flag changes.
        if(downloadManager.notMetRequirements == Requirements.DEVICE_STORAGE_NOT_LOW){
            onLowStorage(downloadManager)
        }
        super.onWaitingForRequirementsChanged(downloadManager, waitingForRequirements)
    }

    private fun onLoseNetwork(downloadManager: DownloadManager) {
        // pauseDownloads acts on the whole shared manager, so every download stays paused until
        // something calls resumeDownloads, as Downloader does when it starts a new download.
        downloadManager.pauseDownloads()
        reactDownloadMethodManager.forceStopDownloading(videoDto.url, anonymousLaminarDownloadListener = null, context)
        val info = DownloadErrorInfo("lostInternetConnection", videoDto.id, videoDto.assetName)
        // Only an explicit false result is logged; any other return value passes silently.
        if(offlineEventEmitter.sendDownloadErrorEvent(info) == false){
            Log.e("offline_download", "couldn't invoke errorCallBack in onRequirementsStateChanged it shouldn't never happen")
        }
    }

    private fun onLowStorage(downloadManager: DownloadManager) {
        downloadManager.pauseDownloads()
        reactDownloadMethodManager.forceStopDownloading(videoDto.url, anonymousLaminarDownloadListener = null, context)
        val info = DownloadErrorInfo("memoryError", videoDto.id, videoDto.assetName)
        if(offlineEventEmitter.sendDownloadErrorEvent(info) == false){
            Log.e("offline_download", "couldn't invoke errorCallBack in onRequirementsStateChanged it shouldn't never happen")
        }
    }

    override fun onDownloadChanged(
        downloadManager: DownloadManager,
        download: Download,
        finalException: Exception?,
    ) {
        if (download.request.id == videoDto.url) { // the "download", object represents all currently downloaded video
            monitorCompletion(download, downloadManager)
        }
    }


    private fun monitorCompletion(download: Download, downloadManager: DownloadManager) {
        // Other states such as queued, downloading or stopped are ignored, and the listener stays
        // registered for them.
        when (download.state) {
            Download.STATE_COMPLETED -> {
                createJobsAndDbRecord()
                downloadManager.removeListener(this)
            }
            Download.STATE_FAILED -> {
                // On failure no Video record is written, and the offline license obtained for this
                // video is released.
                offlineLicenseHelper.releaseLicense(licenseKeyId)
                downloadManager.removeListener(this)
            }
        }
    }

    /**
     * Runs in a new IO-dispatcher scope whose Job is not kept, so the insert finishes after this
     * listener has been removed and cannot be cancelled from here.
     */
    private fun createJobsAndDbRecord() = CoroutineScope(Dispatchers.IO).launch {
        val licenseJobManager = LicenseJobManager.get(context)
        // The licence ends, and its video is deleted, when the licence duration runs out.
        val licenseDuration = offlineLicenseHelper.getLicenseDurationRemainingSec(licenseKeyId).first
        // Both job ids returned by LicenseJobManager are stored on the record; expirationDate is
        // now plus the license duration, so 86400 remaining seconds, once converted to
        // milliseconds, give a date one day ahead.
        val video = Video(
            url = videoDto.url,
            assetName = videoDto.assetName,
            id = videoDto.id,
            licenseKeyId = licenseKeyId,
            createDateTime = Date(System.currentTimeMillis()),
            progressDateTime = Date(System.currentTimeMillis()),
            refreshLicenseUuid = licenseJobManager.scheduleRenewalJob(videoDto.url, getRemainingLicenseTime().secondsToMilliSeconds()),
            videoRefreshTasksUuid = licenseJobManager.scheduleTerminationJob(videoDto.url, licenseDuration.secondsToMilliSeconds()),
            bitrate = videoDto.bitrate,
            formatDataJsonList = formatDataListJson,
            userId = userId,
            asset = videoDto.asset,
            root = videoDto.root,
            image = videoDto.image,
            expirationDate = Date(System.currentTimeMillis() + licenseDuration.secondsToMilliSeconds()),
        )
        videoDao.insert(video)
        // The downloader for this url is dropped only after the record has been inserted.
        ForceStopDownloadingHelper.deleteDownloader(downloadId = video.url)
    }


    /**
     * Takes the second element of ExoPlayer's duration pair, the playback duration remaining in
     * seconds, and asks the provider's helper again instead of reusing the field.
     */
    private fun getRemainingLicenseTime(): Long {
        return OfflineLicenseHelperProvider.get()
            .getLicenseDurationRemainingSec(licenseKeyId).second
    }
}
