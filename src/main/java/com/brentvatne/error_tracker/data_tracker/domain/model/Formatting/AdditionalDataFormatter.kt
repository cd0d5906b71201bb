package com.brentvatne.error_tracker.data_tracker.domain.model.Formatting

import com.brentvatne.error_tracker.data_tracker.domain.services.order_data.AdditionalDataFormatterService

/**
 * One map per additional data key: the key and its value as text.
 */
class AdditionalDataFormatter : AdditionalDataFormatterService {
    /**
     * The list follows the map's iteration order, and an empty map gives an empty list.
     */
    override fun format(additionalData: Map<String, Any>): List<Map<String, String>> =
        additionalData.map { mapOf(KEY to it.key, VALUE to it.value.toString()) }

    companion object {
        const val KEY = "key"
        const val VALUE = "value"
    }
}
