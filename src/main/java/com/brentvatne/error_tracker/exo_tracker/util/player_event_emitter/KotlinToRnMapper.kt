/*
 * Converts Kotlin string maps, single or in a list, into React Native bridge maps and arrays by
 * copying each entry as a string and keeping list order; an empty input yields an empty map or
 * array.
 */
package com.brentvatne.error_tracker.exo_tracker.util.player_event_emitter

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap

class KotlinToRnMapper {

    fun mapKotlinMapListToRnArray(list: List<Map<String, String>>): WritableArray {
        val array: WritableArray = Arguments.createArray()
        list.forEach {
            array.pushMap(mapKotlinMapToRnMap(it))
        }
        return array
    }

    fun mapKotlinMapToRnMap(map: Map<String, String>): WritableMap {
        val writableMap: WritableMap = Arguments.createMap()
        for ((key, value) in map) {
            writableMap.putString(key, value)
        }
        return writableMap
    }
}
