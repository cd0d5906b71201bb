/*
 * Lets Room store a List<String> column as JSON array text and read it back, so listOf("a", "b")
 * is saved as ["a","b"] and read back as the same list.
 */
package com.brentvatne.offline_module.download.data.converters

import android.util.Log
import androidx.room.TypeConverter
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory

class StringListConverter {

    @TypeConverter
    fun fromString(value: String): List<String> {
        val moshiAdapter = getStringJsonAdapter()
        var list: List<String>? = null
        try {
            list = moshiAdapter.fromJson(value)
            // Moshi returns null for the JSON literal null, so it is turned into an exception to
            // take the same empty-list fallback as malformed text.
            if (list == null) throw Exception("converted json is null")
        } catch (e: Exception) {
            e.printStackTrace()
            Log.d("offline_download", "error during converting json list: $e")
            list = listOf<String>() //fallback in case of converter error
        }
        return list!!
    }

    @TypeConverter
    fun fromList(stringList: List<String>): String {
        val moshiAdapter = getStringJsonAdapter()
        return moshiAdapter.toJson(stringList)
    }

    /**
     * A new Moshi instance and adapter are built on every conversion call.
     */
    private fun getStringJsonAdapter(): JsonAdapter<List<String>> {
        val type = Types.newParameterizedType(List::class.java, String::class.java)
        return Moshi.Builder().add(KotlinJsonAdapterFactory()).build().adapter(type)
    }
}
