/*
 * Downloads a Widevine-protected DASH video for offline playback in two stages. First,
 * downloadAsset fetches the offline license synchronously. Then downloadFile prepares a
 * DownloadHelper, passes videoDto.bitrate and the prepared helper to the format-selection use
 * cases, and hands the resulting DownloadRequest to LaminarDownloadService. Once preparation
 * succeeds, it registers a CompletionListener and a DownloadErrorListener on the shared
 * DownloadManager; these carry on after this class is done. The helper and the forceStop flag are
 * shared between the calling thread, forceStop() and the prepare callback. Once stopped, an
 * instance never downloads again, because the flag is never cleared.
 */
package com.brentvatne.offline_module.download.model

import android.net.Uri
import android.util.Log
import com.brentvatne.offline_module.download.data.DownloadManagerProvider
import com.brentvatne.offline_module.download.model.use_case.GetFormatDataJsonListDependsOnFormatDataList
import com.brentvatne.offline_module.download.model.use_case.GetFormatsToDownload
import com.brentvatne.offline_module.download.model.use_case.GetStreamKeyListDependsOnFormatDataJson
import com.brentvatne.offline_module.react.OfflineModuleEventEmitter
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactContext
import com.google.android.exoplayer2.DefaultRenderersFactory
import com.google.android.exoplayer2.drm.DrmSessionEventListener
import com.google.android.exoplayer2.drm.OfflineLicenseHelper
import com.google.android.exoplayer2.offline.DownloadHelper
import com.google.android.exoplayer2.offline.DownloadRequest
import com.google.android.exoplayer2.offline.DownloadService
import com.google.android.exoplayer2.offline.StreamKey
import com.google.android.exoplayer2.source.dash.DashUtil
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource
import java.io.IOException

class Downloader() {

    @Volatile
    private var downloadHelper: DownloadHelper? = null
    @Volatile
    private var forceStop: Boolean = false

    fun downloadAsset(context: ReactContext, videoDto: VideoDto, drmUrl: String, userId: String, promise: Promise){
        Log.d("Download", "Downloading license for ${videoDto.url} from $drmUrl")
        // The license request and the manifest load run on the calling thread, so this call blocks
        // until both finish.
        val licenseKey =  downloadLicense(drmUrl, videoDto)
        if (licenseKey != null) {
            Log.d("Download", "License key downloaded")
            // The promise resolves true before the media download is even prepared; later failures
            // reach JS only as downloadError events.
            promise.resolve(true)
            downloadFile(context, videoDto, licenseKey, userId)
        } else {
            // Failure still resolves rather than rejects, with a message string instead of true,
            // so JS tells the cases apart by the value.
            promise.resolve("licenseKey is null, we can't download license for asset ${videoDto.url}")
        }
    }



    private fun downloadLicense(drmUrl:String, videoDto: VideoDto): ByteArray? {
        var licenseKey: ByteArray? = null
        val offlineLicenseHelper = OfflineLicenseHelper.newWidevineInstance(
            drmUrl,
            DefaultHttpDataSource.Factory(),
            DrmSessionEventListener.EventDispatcher()
        )
        try {
            val dataSource = DefaultHttpDataSource.Factory().createDataSource()
            // Only the first period of the manifest is searched for a format carrying DRM init
            // data; if none has it, no license is requested and null is returned.
            val dashManifest = DashUtil.loadManifest(dataSource, Uri.parse(videoDto.url))
            val format = DashUtil.loadFormatWithDrmInitData(dataSource, dashManifest.getPeriod(0))
            if (format != null) {
                licenseKey = offlineLicenseHelper.downloadLicense(format)
            }
        } catch (e: Throwable) {
            Log.e("offline_download", "license error: $e")
            e.printStackTrace()
        } finally {
            // The license helper is released on every path, so only the key bytes leave this
            // method.
            offlineLicenseHelper.release()
        }
        return licenseKey
    }

    fun forceStop() {
        // The flag is set before release, so a prepare callback that fires afterwards returns
        // early instead of using the released helper.
        forceStop = true
        downloadHelper?.release()
    }

    internal fun downloadFile(context: ReactContext, videoDto: VideoDto,licenseKeyId: ByteArray, userId:String) {
        if (forceStop) {
            return
        }
        val dataSourceFactory = DefaultHttpDataSource.Factory()
        // The track selector caps video at 1280 by 720, so larger renditions are not offered to
        // format selection.
        val parameter = DefaultTrackSelector.ParametersBuilder(context)
            .setMaxVideoSize(1280, 720)
            .build()
        downloadHelper = DownloadHelper.forMediaItem(
            MediaItemFactory.buildMediaItem(context, videoDto.url, false),
            parameter,
            DefaultRenderersFactory(context),
            dataSourceFactory
        )
        downloadHelper?.prepare(object : DownloadHelper.Callback {
            override fun onPrepared(helper: DownloadHelper) {
                // forceStop() has already released the helper, so nothing is released here.
                if (forceStop) {
                    return
                }

                val formatData = GetFormatsToDownload().invoke(videoDto.bitrate, helper)
                val formatDataListJson =
                    GetFormatDataJsonListDependsOnFormatDataList().invoke(formatData)
                val streamKeyList: List<StreamKey> =
                    GetStreamKeyListDependsOnFormatDataJson().invoke(formatDataListJson)
                // The request id is the video url, which is how CompletionListener and
                // DownloadErrorListener recognise this download among all others on the manager.
                val downloadRequest =
                    DownloadRequest.Builder(videoDto.url, Uri.parse(videoDto.url))
                        .setStreamKeys(streamKeyList)
                        .build()
                // The final true starts the service in the foreground.
                DownloadService.sendAddDownload(
                    context,
                    LaminarDownloadService::class.java,
                    downloadRequest,
                    true
                )

                val downloadManager = DownloadManagerProvider.get(context)
                downloadManager.addListener(
                    CompletionListener(
                        context,
                        videoDto,
                        licenseKeyId,
                        formatDataListJson,
                        userId
                    )
                )
                downloadManager.addListener(
                    DownloadErrorListener(
                        videoDto.id,
                        context,
                        videoDto.url,
                        videoDto.assetName,
                    )
                )
                // The listeners pause the whole shared manager on errors, so this call resumes it
                // for the new download.
                downloadManager.resumeDownloads()
                downloadHelper!!.release()
            }

            override fun onPrepareError(helper: DownloadHelper, e: IOException) {
                Log.v("DOWNLOAD", "download preparation failed", e)
                // Preparation errors reach JS as a download request error, and no listeners are
                // registered.
                OfflineModuleEventEmitter.getSingleton(context)
                    .sendDownloadRequestError(videoDto.id, e.toString(), videoDto.assetName)
                downloadHelper!!.release()
            }
        })
    }
}
