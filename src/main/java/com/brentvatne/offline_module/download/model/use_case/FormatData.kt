package com.brentvatne.offline_module.download.model.use_case

/**
 * One track to download, where it stands in the DASH manifest: period, adaptation set and
 * representation, as a StreamKey names it.
 */
data class FormatData(val periodIndex: Int, val groupIndex: Int, val streamIndex: Int)
