package com.brentvatne.offline_module.download.model

/**
 * What JavaScript tells about a video to download.
 */
data class VideoDto(
    val url: String,
    val id: String,
    val assetName: String,
    val bitrate: Int,
    val asset: String,
    val root: String?,
    val image: String?,
)
