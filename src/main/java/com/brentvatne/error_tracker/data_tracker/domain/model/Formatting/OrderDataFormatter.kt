package com.brentvatne.error_tracker.data_tracker.domain.model.Formatting

import com.brentvatne.error_tracker.data_tracker.domain.model.order_data.OrderDataItem
import com.brentvatne.error_tracker.data_tracker.domain.services.order_data.OrderDataFormatterService

/**
 * One map per history item, oldest first: its key, its time and its data as text.
 */
class OrderDataFormatter : OrderDataFormatterService {
    override fun format(trackData: List<OrderDataItem>): List<Map<String, String>> =
        trackData.map {
            // Date.toString gives the time in the default time zone, so the text differs between
            // devices.
            mapOf(KEY to it.key, TIME to it.time.toString(), DATA to it.data.toString())
        }

    companion object {
        const val KEY = "key"
        const val TIME = "time"
        const val DATA = "data"
    }
}
