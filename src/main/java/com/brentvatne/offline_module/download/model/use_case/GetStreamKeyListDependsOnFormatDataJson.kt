/*
 * Reads each stored JSON string back into FormatData and builds a StreamKey from its three
 * indices. Strings that parse to null are dropped, while malformed JSON makes fromJson throw.
 */
package com.brentvatne.offline_module.download.model.use_case

import com.google.android.exoplayer2.offline.StreamKey
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import javax.inject.Inject

class GetStreamKeyListDependsOnFormatDataJson @Inject constructor() {

    operator fun invoke(formatDataJsonList: List<String>): List<StreamKey> {
        val adapter = Moshi.Builder().add(KotlinJsonAdapterFactory()).build().adapter(FormatData::class.java)
        return formatDataJsonList.mapNotNull { adapter.fromJson(it) }
            .map { StreamKey(it.periodIndex, it.groupIndex, it.streamIndex) }
    }
}
