/*
 * Renders the event history of OrderDataItems as a list of string maps.
 */
package com.brentvatne.error_tracker.data_tracker.domain.services.order_data

import com.brentvatne.error_tracker.data_tracker.domain.model.order_data.OrderDataItem

interface OrderDataFormatterService {
    fun format(trackData: List<OrderDataItem>): List<Map<String, String>>
}
