package com.brentvatne.offline_module.download.model.js_communication

import org.json.JSONException
import org.json.JSONObject

/**
 * A download error as JavaScript gets it: its type (for example "memoryError") and the asset.
 */
class DownloadErrorInfo(private val type: String, private val assetId: String, private val assetName: String) {

    fun getType() = type

    fun getAssetId() = assetId

    fun getAssetName() = assetName

    /**
     * Null when the JSON text can't be made.
     */
    fun asJson(): String? = try {
        // For example {"type":"memoryError","assetId":"1","assetName":"Example"}.
        JSONObject().put("type", type).put("assetId", assetId).put("assetName", assetName).toString()
    } catch (e: JSONException) {
        null
    }
}
