/*
 * Turns download failures into React Native event maps and emits each one to JavaScript under the
 * single event name downloadError. Callers get the emitter through getSingleton with the current
 * ReactContext, and the emitter resolves its JS module once when it is built. Each send method
 * fills a fresh map with the errorType, assetId, assetName and message keys it needs, then hands
 * it to emitEvent. The only shared state is the cached instance, which is rebuilt whenever a
 * different context is passed.
 */
package com.brentvatne.offline_module.react

import com.brentvatne.offline_module.download.model.js_communication.DownloadErrorInfo
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule

class OfflineModuleEventEmitter private constructor(val reactContext: ReactContext) {

    companion object {
        /** Singleton */
        private lateinit var singleton: OfflineModuleEventEmitter

        /**
         * The check compares by reference, so only a different context object triggers a rebuild,
         * not an equal one; the first call always builds.
         */
        fun getSingleton(context: ReactContext): OfflineModuleEventEmitter {
            // A new context (after a JavaScript reload) replaces the emitter, so events reach the
            // current JS module.
            if (!::singleton.isInitialized || singleton.reactContext !== context) singleton = OfflineModuleEventEmitter(context)

            return singleton
        }

        private object ArgumentsKey {
            const val ERROR_TYPE = "errorType"
            const val ASSET_ID = "assetId"
            const val ASSET_NAME = "assetName"
            const val MESSAGE = "message"
        }

        private object ArgumentsValues {
            const val VALUE_ERROR_TYPE_NETWORK = "networkError"
        }

        private object EmitterNames {
            const val NAME_DOWNLOAD_ERROR = "downloadError"
        }

        object ErrorTypes {
            const val ERROR_TYPE_LICENSE = "licenseExpired"
            const val ERROR_TYPE_NETWORK = "lostInternetConnection"
            const val ERROR_TYPE_MEMORY = "memoryError"
            const val ERROR_TYPE_UNKNOWN = "unknown"
        }
    }

    /**
     * Resolved once at construction, so every event goes through this emitter's context's JS module.
     */
    private val eventEmitter: DeviceEventManagerModule.RCTDeviceEventEmitter =
        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)

    /**
     * Emits only when asJson() returns non-null, and returns whether it did; the type comes from
     * errorInfo itself, and no message key is set.
     */
    fun sendDownloadErrorEvent(errorInfo: DownloadErrorInfo): Boolean {
        return if (errorInfo.asJson() != null) {
            val eventArguments = Arguments.createMap()
            eventArguments.putString(ArgumentsKey.ERROR_TYPE, errorInfo.getType())
            eventArguments.putString(ArgumentsKey.ASSET_ID, errorInfo.getAssetId())
            eventArguments.putString(ArgumentsKey.ASSET_NAME, errorInfo.getAssetName())

            emitEvent(eventArguments)
            true
        } else {
            false
        }
    }

    /**
     * Tags the event with networkError, a string that differs from ErrorTypes.ERROR_TYPE_NETWORK,
     * so JS sees networkError for request failures.
     */
    fun sendDownloadRequestError(assetId: String, errorMessage: String, assetName: String) {
        val eventArguments = Arguments.createMap()
        eventArguments.putString(ArgumentsKey.ERROR_TYPE, ArgumentsValues.VALUE_ERROR_TYPE_NETWORK)
        eventArguments.putString(ArgumentsKey.ASSET_ID, assetId)
        eventArguments.putString(ArgumentsKey.MESSAGE, errorMessage)
        eventArguments.putString(ArgumentsKey.ASSET_NAME, assetName)

        emitEvent(eventArguments)
    }

    /**
     * Carries no asset keys, so listeners must cope with assetId and assetName being absent.
     */
    fun sendDownloadUnknownError(message: String) {
        val eventArguments = Arguments.createMap()
        eventArguments.putString(ArgumentsKey.ERROR_TYPE, ErrorTypes.ERROR_TYPE_UNKNOWN)
        eventArguments.putString(ArgumentsKey.MESSAGE, message)

        emitEvent(eventArguments)
    }

    fun sendLicenseExpiredEvent(assetId: String, assetName: String) {
        val eventArguments = Arguments.createMap()
        eventArguments.putString(ArgumentsKey.ERROR_TYPE, ErrorTypes.ERROR_TYPE_LICENSE)
        eventArguments.putString(ArgumentsKey.ASSET_ID, assetId)
        eventArguments.putString(ArgumentsKey.ASSET_NAME, assetName)

        emitEvent(eventArguments)
    }

    /**
     * JavaScript tells the four kinds apart only by the errorType value, since they all share one
     * event name.
     */
    private fun emitEvent(eventArguments: WritableMap) {
        eventEmitter.emit(EmitterNames.NAME_DOWNLOAD_ERROR, eventArguments)
    }
}
