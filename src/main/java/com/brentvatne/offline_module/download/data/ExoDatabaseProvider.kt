/*
 * Lazily creates one ExoPlayer database provider for the process and returns that same instance to
 * both the cache and the download manager.
 */
package com.brentvatne.offline_module.download.data

import android.content.Context

class ExoDatabaseProvider {
    companion object {
        private lateinit var exoDatabaseProvider: com.google.android.exoplayer2.database.ExoDatabaseProvider

        fun get(context: Context): com.google.android.exoplayer2.database.ExoDatabaseProvider {
            if (!this::exoDatabaseProvider.isInitialized) {
                exoDatabaseProvider = com.google.android.exoplayer2.database.ExoDatabaseProvider(context)
            }
            return exoDatabaseProvider
        }
    }
}
