/*
 * Room converters that store a Date as epoch milliseconds and back, passing null through
 * unchanged.
 */
package com.brentvatne.offline_module.download.data

import androidx.room.TypeConverter
import java.util.Date

class DateConverter {
    @TypeConverter
    fun fromTimestamp(value: Long?): Date? {
        return value?.let { Date(it) }
    }

    @TypeConverter
    fun dateToTimestamp(date: Date?): Long? {
        return date?.time
    }
}
