/*
 * Holds a bounded history of values for one key, each stamped with the time it was added.
 */
package com.brentvatne.error_tracker.data_tracker.domain.model

import java.util.Calendar
import java.util.Stack

class DataTrackItem(val key: String, private val maxSize: Int) {

    private val _data by lazy { Stack<TrackEntity>() }
    val data: Stack<TrackEntity>
        get() = _data

    fun clear() {
        _data.clear()
    }

    fun add(trackData: Any) {
        // When maxSize is reached, the oldest entry at index 0 is dropped before the new push.
        if (_data.size >= maxSize) {
            _data.removeAt(0)
        }

        val time = Calendar.getInstance().time
        val entity = TrackEntity(trackData, time)

        _data.push(entity)
    }

}
