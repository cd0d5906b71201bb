package com.brentvatne.error_tracker.data_tracker.util

import android.util.Log
import com.brentvatne.error_tracker.data_tracker.domain.model.DataTrackItem
import com.brentvatne.error_tracker.data_tracker.domain.services.Default_tracker.DataTrackerService
import com.brentvatne.error_tracker.data_tracker.domain.services.Default_tracker.Formatter
import com.brentvatne.error_tracker.data_tracker.domain.use_case.CanKeyBeTracked

class DataTracker(
    val canKeyBeTracked: CanKeyBeTracked
) : DataTrackerService {

    /**
     * Keys must be registered through registerTrackKey before track accepts data for them.
     */
    private val trackData = HashMap<String, DataTrackItem>()
    private val additionalData = HashMap<String, Any>()

    override fun clear() {
        Log.d("data_tracker", "clear")
        trackData.forEach {
            it.value.clear()
        }

        additionalData.forEach {
            // Replaces values but keeps every key, so registrations survive a clear; only
            // clearKeys removes them.
            additionalData[it.key] = "not set"
        }
    }

    override fun clearKeys() {
        Log.d("data_tracker", "clear keys")
        // Drops the registrations too, so track and addAdditionalData return false until the keys
        // are registered again.
        trackData.clear()
        additionalData.clear()
    }

    /**
     * Add a track data entity to a tracking key.
     *
     * @param key of the item try and track.
     * @param data the object to add to the tracking list.
     */
    override fun track(key: String, data: Any): Boolean {
        Log.d("data_tracker", "track key: $key :data: $data")
        var wasSuccessful = false

        // Unregistered keys are ignored and reported as false rather than created on the fly.
        val current = this.trackData[key]
        if (current != null) {
            Log.d("data_tracker", "key exists: $key")
            current.add(data)
            wasSuccessful = true
        }

        return wasSuccessful
    }

    override fun getData(formatter: Formatter): String {
        Log.d("data_tracker", "getData")

        return formatter.format(trackData, additionalData)
    }

    /**
     * Add a track key to the interface.
     *
     * @param key identifer for the track key.
     * @param maxSize amount of elements you wish this track key to be able to store & track at any one time.
     *
     * - returns 'true' when the track key is already registered!
     * - returns 'false' when it registered the new track key!
     */
    override fun registerTrackKey(key: String, maxSize: Int): Boolean {
        // The result is used as "already registered", so the existing item and its stored data are
        // never replaced and a different maxSize for a known key is ignored.
        val keyAlreadyExists = canKeyBeTracked(trackData, key)

        if (keyAlreadyExists) {
            Log.d("data_tracker", "track key is already registered: $key")
            return true
        } else {
            Log.d("data_tracker", "register new track key: $key")
            val item = DataTrackItem(key, maxSize)
            trackData[key] = item
            return false
        }
    }

    /**
     * Add a additionalData key to the interface.
     *
     * @param key identifer for the additional data key.
     *
     * - returns 'true' when the additional data key is already registered!
     * - returns 'false' when it registered the new additional data key!
     */
    override fun registerAdditionalDataKey(key: String): Boolean {
        if (additionalData.containsKey(key)) {
            Log.d("data_tracker", "additional data key exists: $key")
            return true
        } else {
            Log.d("data_tracker", "register new additionalData key: $key")
            // The placeholder marks the key as registered; addAdditionalData relies on a non-null
            // value here to accept updates.
            additionalData[key] = "not set"
            return false
        }
    }

    /**
     * Add valuable data that can not be grouped in the track data. Instead this can be
     * set as additional value.
     *
     * @param key for the additional data key.
     * @param value to add to the additional data key.
     *
     * - returns 'true' when it succesfully set the additional data!
     * - returns 'false' when the additional data key does not exist! Register it first!
     */
    override fun addAdditionalData(key: String, value: Any): Boolean {
        val current = this.additionalData[key]
        var wasSuccessful = false

        // A null lookup means the key was never registered, so the value is not stored.
        if (current != null) {
            additionalData[key] = value
            wasSuccessful = true
        }

        return wasSuccessful
    }
}
