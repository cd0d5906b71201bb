/*
 * Contract for a tracker that keeps size-bounded histories per registered key plus additional
 * values, rendered to text by a caller's Formatter.
 */
package com.brentvatne.error_tracker.data_tracker.domain.services.Default_tracker

interface DataTrackerService {
    fun clear()
    fun clearKeys()
    fun track(key: String, data: Any): Boolean
    fun getData(formatter: Formatter): String
    fun registerTrackKey(key: String, maxSize: Int): Boolean
    fun registerAdditionalDataKey(key: String): Boolean
    fun addAdditionalData(key: String, value: Any): Boolean
}
