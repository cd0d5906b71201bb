package com.brentvatne.offline_module.download.model

import com.brentvatne.offline_module.download.util.ReactDownloadMethodManager
import com.brentvatne.offline_module.react.OfflineModuleEventEmitter
import com.facebook.react.bridge.ReactContext
import com.google.android.exoplayer2.offline.Download
import com.google.android.exoplayer2.offline.DownloadManager

/**
 * class monitors errors during downloading. When any exception occures we stop downloading,
 * we stop other listener which monitor downloading and invoke callbak on js side in order to
 * show error to user
 */
class DownloadErrorListener(private val assetId: String, private val reactApplicationContext: ReactContext, private val videoUrl: String, private val assetName: String ) :
    DownloadManager.Listener {

    /**
     * Both collaborators are shared singletons, so every listener instance reports through the
     * same emitter and manager.
     */
    private val eventEmitter = OfflineModuleEventEmitter.getSingleton(reactApplicationContext)
    private val reactDownloadMethodManager = ReactDownloadMethodManager.getSingletonInstance()

    override fun onDownloadChanged(
        downloadManager: DownloadManager,
        download: Download,
        finalException: Exception?,
    ) {

        // Only this listener's download, failed with an exception, is handled; other state changes
        // pass straight to the default implementation.
        if (download.request.id == videoUrl && finalException != null && download.state == Download.STATE_FAILED) {
            // Pausing affects all downloads in the manager, not just the failed one.
            downloadManager.pauseDownloads()
            reactDownloadMethodManager.forceStopDownloading(videoUrl, null, reactApplicationContext)

           // The whole exception, its cause and their messages go into one string for the JS error
           // event; stack traces appear as array references, not frames.
           eventEmitter
                .sendDownloadRequestError(assetId, "${finalException}, " +
                       "message: ${finalException.message}, stackTree: ${finalException.stackTrace} " +
                       "cause: ${finalException.cause}, causeMessage: ${finalException.cause?.message} " +
                       "causeStackTree: ${finalException.cause?.stackTrace}",
                    assetName
                   )
        }
        // Like CompletionListener, it leaves the shared manager once its download has ended.
        if (download.request.id == videoUrl && download.isTerminalState) {
            downloadManager.removeListener(this)
        }
        super.onDownloadChanged(downloadManager, download, finalException)
    }
}
