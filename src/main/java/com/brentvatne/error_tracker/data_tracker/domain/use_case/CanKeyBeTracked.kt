package com.brentvatne.error_tracker.data_tracker.domain.use_case

import com.brentvatne.error_tracker.data_tracker.domain.model.DataTrackItem
import javax.inject.Inject

/**
 * The tracker passes in its own map, so this class holds no state.
 */
class CanKeyBeTracked @Inject constructor() {

    // True when the key is already registered, which is how DataTracker.registerTrackKey reads it.
    operator fun invoke(trackData: Map<String, DataTrackItem>, key: String): Boolean =
        trackData.containsKey(key)
}
