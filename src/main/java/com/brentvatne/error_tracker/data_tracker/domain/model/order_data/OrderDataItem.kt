/*
 * Plain record of one keyed entry with its value and time.
 */
package com.brentvatne.error_tracker.data_tracker.domain.model.order_data

import java.util.Date

data class OrderDataItem(
    val key: String,
    val time: Date,
    val data: Any,
)
