/*
 * Room converters that store a UUID as its standard string form and parse it back with
 * UUID.fromString.
 */
package com.brentvatne.offline_module.download.data

import androidx.room.TypeConverter
import java.util.UUID

class UUIDConverter {
    @TypeConverter
    fun fromUUID(value: UUID?): String? {
        return value?.toString()
    }

    @TypeConverter
    fun toUUID(value: String?): UUID {
        return UUID.fromString(value)
    }
}
