/*
 * Sends player error payloads to JavaScript through the device event emitter, always under the
 * event name EMITTER_NAME. Playback errors carry the error text, static values, order data and
 * tags, converted through KotlinToRnMapper. Initialization errors carry only the type, the
 * throwable text and the place. Callers reach the emitter through getSingletonInstance, which
 * keeps one instance for the current ReactContext.
 */
package com.brentvatne.error_tracker.exo_tracker.util.player_event_emitter

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule

class PlayerEventEmitter private constructor(val reactContext: ReactContext) {

    /**
     * Resolved once at construction, so it stays bound to the context given then; this is why
     * getSingletonInstance replaces the instance when the context changes.
     */
    private val eventEmitter =
        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)

    private val kotlinToRnMapper = KotlinToRnMapper()

    fun emitPlayerError(
        error: String,
        staticValues: List<Map<String, String>>,
        orderData: List<Map<String, String>>,
        tags: Map<String, String>
    ) {
        val mappedStaticValues = kotlinToRnMapper.mapKotlinMapListToRnArray(staticValues)
        val mappedOrderData = kotlinToRnMapper.mapKotlinMapListToRnArray(orderData)
        val mappedCustomData = kotlinToRnMapper.mapKotlinMapToRnMap(tags)

        // Both payload kinds share ERROR_KEY and ERROR_TYPE_KEY, so JavaScript can branch on
        // error_type before reading the other keys.
        val playerEventData: WritableMap = Arguments.createMap()

        playerEventData.putString(
            ERROR_KEY, error
        )
        playerEventData.putString(
            ERROR_TYPE_KEY, ERROR_TYPE_PLAYBACK
        )
        playerEventData.putArray(
            STATIC_VALUES_KEY, mappedStaticValues
        )
        playerEventData.putArray(
            ORDER_INFO_KEY, mappedOrderData
        )
        playerEventData.putMap(
            TAGS_KEY, mappedCustomData
        )

        emitEvent(playerEventData)
    }

    fun emitInitializationPlayerError(t: Throwable, place: String) {
        val playerEventData: WritableMap = Arguments.createMap()

        playerEventData.putString(
            ERROR_TYPE_KEY,
            ERROR_TYPE_INITIALIZATION
        )
        playerEventData.putString(
            ERROR_KEY, getStringThrowable(t)
        )
        playerEventData.putString(
            ERROR_PLACE_KEY,
            place
        )

        emitEvent(playerEventData)
    }

    /**
     * String concatenation prints a null message as "null", e.g. an IOException without a message
     * becomes "IOException: null".
     */
    private fun getStringThrowable(e: Throwable) = e.javaClass.simpleName + ": " + e.message

    private fun emitEvent(payload: WritableMap) {
        eventEmitter.emit(EMITTER_NAME, payload)
    }

    companion object {
        const val EMITTER_NAME = "player_error_emitter"

        const val ERROR_KEY = "error"

        const val ERROR_TYPE_KEY = "error_type"
        const val ERROR_PLACE_KEY = "error_place"
        const val ERROR_TYPE_INITIALIZATION = "player_initialization_error"
        const val ERROR_TYPE_PLAYBACK = "playback_error"

        const val STATIC_VALUES_KEY = "static_info"
        const val ORDER_INFO_KEY = "order_info"
        const val TAGS_KEY = "tags"

        private var instance: PlayerEventEmitter? = null

        /**
         * A new context (after a JavaScript reload) replaces the instance; the check is not
         * synchronized.
         */
        fun getSingletonInstance(context: ReactContext) = instance?.takeIf { it.reactContext === context }
            ?: PlayerEventEmitter(context).also {
                // Identity, not equality, decides reuse, and an emitter handed out earlier keeps
                // its old context after it is replaced here.
                instance = it
            }
    }
}
