/*
 * Contract for a store of an ordered event history, capped by setMaxStackSize, plus additional
 * values kept only for registered keys. The formatter services turn both into string maps for
 * sending. The companion hands out one lazily created OrderDataTracker, so every caller of
 * getInstance shares the same history.
 */
package com.brentvatne.error_tracker.data_tracker.domain.services.order_data

import com.brentvatne.error_tracker.data_tracker.util.OrderDataTracker

interface OrderDataTrackerService {
    fun setMaxStackSize(value: Int)
    fun registerAdditionalDataKey(key: String)
    fun setAdditionalData(key: String, data: Any)
    fun addOrderData(key: String, data: Any): Boolean
    fun getAdditionalData(formatter: AdditionalDataFormatterService): List<Map<String, String>>
    fun getOrderData(formatter: OrderDataFormatterService): List<Map<String, String>>
    fun clearDataForKey(key: String)
    fun clearAdditionalDataValues()
    fun clearTrackData()
    fun clearAllData()

    companion object Factory {
        private val singleton: OrderDataTrackerService by lazy { OrderDataTracker() }

        /**
         * One tracker for the process, so every helper adds to the same history.
         */
        fun getInstance(): OrderDataTrackerService = singleton
    }
}
