/*
 * Parses a JSON object string into a map from each top-level key to the text of its value, so
 * {"a":1,"b":{"c":2}} gives a="1" and b="{"c":2}"; any failure, such as non-object input, prints
 * the trace and returns null.
 */
package com.brentvatne.util.json

import org.json.JSONObject

class JsonConverter {
    fun getJsonKeyDataAsMap(json: String): Map<String, String>? {
        return try {
            val map: MutableMap<String, String> = HashMap()
            val jsonObject = JSONObject(json)
            val iter = jsonObject.keys()
            while (iter.hasNext()) {
                val key = iter.next()
                val value = jsonObject[key].toString()
                map[key] = value
            }
            map
        } catch (exception: Throwable) {
            exception.printStackTrace()
            null
        }
    }
}
