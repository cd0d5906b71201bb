package com.brentvatne.error_tracker.data_tracker.util

import com.brentvatne.error_tracker.data_tracker.domain.model.order_data.OrderDataItem
import com.brentvatne.error_tracker.data_tracker.domain.services.order_data.AdditionalDataFormatterService
import com.brentvatne.error_tracker.data_tracker.domain.services.order_data.OrderDataFormatterService
import com.brentvatne.error_tracker.data_tracker.domain.services.order_data.OrderDataTrackerService
import java.util.Calendar
import java.util.Stack

class OrderDataTracker() : OrderDataTrackerService {

    /**
     * Only keys set through registerAdditionalDataKey accept values later; each starts as "not
     * set".
     */
    private val additionalData = HashMap<String, Any>()
    private val trackData = Stack<OrderDataItem>()

    /**
     * For how many items we're storing data in OrderData, its a stack so if
     * an overflow occurs we'll remove the oldest item (from the bottom).
     */
    private var maxStackSize: Int = 50

    /**
     * Only checked on the next addOrderData, so lowering it removes at most one old item per add
     * and the stack may stay above the new limit for a while.
     */
    override fun setMaxStackSize(value: Int) {
        this.maxStackSize = value
    }

    override fun registerAdditionalDataKey(key: String) {
        // Registering an existing key again resets its value to "not set".
        additionalData[key] = "not set"
    }

    override fun setAdditionalData(key: String, data: Any) {
        val current = additionalData[key]
        // Values for keys that were never registered are silently dropped.
        if (current != null) {
            additionalData[key] = data
        }
    }

    /**
     * Add data to OrderDataEntity to have more insights.
     *
     * For example:
     * - key: Selected page
     * - data: Profile page
     *
     * @param key of the OrderData event.
     * @param data the object to add to the tracking list.
     *
     * @return true when an overflow occured to make sure the stack stays less than maxStackSize
     */
    override fun addOrderData(key: String, data: Any): Boolean {
        var overflow = false
        // The oldest item sits at index 0; removing it before the push keeps the size at
        // maxStackSize, e.g. 50 items in, 50 after the add. With a limit of 0 or less this throws
        // on an empty stack.
        if (trackData.size >= maxStackSize) {
            overflow = true
            trackData.removeAt(0)
        }

        val time = Calendar.getInstance().time
        trackData.push(
            OrderDataItem(
                key = key,
                time = time,
                data = data
            )
        )

        return overflow
    }

    override fun getAdditionalData(formatter: AdditionalDataFormatterService): List<Map<String, String>>{
        return formatter.format(additionalData)
    }

    override fun getOrderData(formatter: OrderDataFormatterService): List<Map<String, String>> {
        return formatter.format(trackData)
    }

    override fun clearDataForKey(key: String) {
        // Also registers the key if it was not registered yet, since it writes the placeholder
        // directly.
        additionalData[key] = "not set"
    }

    override fun clearAdditionalDataValues() {
        additionalData.forEach {
            additionalData[it.key] = "not set"
        }
    }

    override fun clearTrackData() {
        trackData.clear()
    }

    override fun clearAllData() {
        // Keeps the additional data keys registered while emptying the event history.
        clearAdditionalDataValues()
        clearTrackData()
    }
}
