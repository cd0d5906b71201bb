/*
 * Builds and holds one DownloadManager that shares its database and SimpleCache with the other
 * providers in this package. get uses double-checked locking on the volatile field, while build
 * makes a new manager on every call and is what get runs the first time.
 */
package com.brentvatne.offline_module.download.data

import android.content.Context
import com.google.android.exoplayer2.offline.DownloadManager
import com.google.android.exoplayer2.scheduler.Requirements
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource
import java.util.concurrent.Executor

class DownloadManagerProvider {
    companion object {
        /**
         * Upper bound on downloads the manager runs at once; further downloads wait until a slot
         * frees.
         */
        private const val MAX_PARALLEL_DOWNLOADS: Int = 20

        @Volatile
        private var instance: DownloadManager? = null

        // Synchronized singelton instance getter
        fun get(context: Context): DownloadManager {
            // Reading the volatile field once into a local lets the fast path skip the lock after
            // the first build.
            var instance = instance

            if (instance == null) {
                synchronized(this) {
                    // Re-read inside the lock, since another thread may have built the manager
                    // between the first check and acquiring the lock.
                    instance = this.instance
                    if (instance == null) {
                        instance = build(context)
                        this.instance = instance
                    }
                }
            }

            return instance!!
        }

        fun build(context: Context): DownloadManager {
            // The database provider is the one the cache uses, so one open helper serves the file.
            val databaseProvider = ExoDatabaseProvider.get(context)
            val downloadCache = CacheProvider.get(context)
            val upstreamFactory = DefaultHttpDataSource.Factory()
            val downloadExecutor = Executor { runnable ->
                // Runs each task on the calling thread; failures are ignored.
                try {
                    runnable.run()
                } catch (e: Throwable) {
                }
            }

            val downloadManager = DownloadManager(
                context,
                databaseProvider,
                downloadCache,
                upstreamFactory,
                downloadExecutor
            )
            downloadManager.maxParallelDownloads = MAX_PARALLEL_DOWNLOADS
            // Downloads only run while a network is available and device storage is not low.
            downloadManager.requirements =
                Requirements(Requirements.NETWORK or Requirements.DEVICE_STORAGE_NOT_LOW)
            return downloadManager
        }
    }
}
