/*
 * Plain record pairing a key with any value and a Date.
 */
package com.brentvatne.error_tracker.data_tracker.domain.model.Formatting

import java.util.Date

data class DateFormatterHelper(val key: String, val data: Any, val time: Date)
