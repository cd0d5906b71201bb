package com.brentvatne.error_tracker.data_tracker.domain.services.Default_tracker

import com.brentvatne.error_tracker.data_tracker.domain.model.DataTrackItem

/**
 * Turns the tracked items and the additional data into one text; handed in by the caller of
 * DataTrackerService.getData.
 */
interface Formatter {
    /**
     * Every registered key arrives here, including keys whose values clear has emptied.
     */
    fun format(trackData: Map<String, DataTrackItem>, additionalData: Map<String, Any>): String
}
