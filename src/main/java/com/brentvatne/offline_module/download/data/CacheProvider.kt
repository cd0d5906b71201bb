/*
 * Lazily builds one process-wide SimpleCache in a "videos" folder under the app's external files
 * directory, with no eviction and its index kept in the shared ExoPlayer database.
 */
package com.brentvatne.offline_module.download.data

import android.content.Context
import com.google.android.exoplayer2.upstream.cache.NoOpCacheEvictor
import com.google.android.exoplayer2.upstream.cache.SimpleCache
import java.io.File

class CacheProvider {
    companion object {
        private lateinit var simpleCache: SimpleCache

        fun get(context: Context): SimpleCache {
            // Only the first caller's context picks the folder; later calls return the same cache
            // whatever context they pass.
            if (!this::simpleCache.isInitialized) {
                simpleCache = SimpleCache(
                    File(context.getExternalFilesDir(null), "videos"),
                    NoOpCacheEvictor(),
                    ExoDatabaseProvider.get(context)
                )
            }
            return simpleCache
        }
    }
}
