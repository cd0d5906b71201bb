package com.brentvatne.error_tracker.data_tracker.domain.model

import java.util.Date

/**
 * One tracked value and the time it was added to its DataTrackItem.
 */
data class TrackEntity(val data: Any, val time: Date)
