/*
 * Renders additional data as a list of string maps.
 */
package com.brentvatne.error_tracker.data_tracker.domain.services.order_data

interface AdditionalDataFormatterService {
    fun format(additionalData: Map<String, Any>): List<Map<String, String>>
}
