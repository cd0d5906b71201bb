package com.brentvatne.offline_module.download.model.use_case

import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import javax.inject.Inject

class GetFormatDataJsonListDependsOnFormatDataList @Inject constructor() {

    /**
     * Each track as one JSON string, the form kept in the video record.
     */
    operator fun invoke(formatDataList: List<FormatData>): List<String> {
        // Built on every call; GetStreamKeyListDependsOnFormatDataJson reads the strings back with
        // the same adapter, for example {"periodIndex":0,"groupIndex":0,"streamIndex":1}.
        val adapter = Moshi.Builder().add(KotlinJsonAdapterFactory()).build().adapter(FormatData::class.java)
        return formatDataList.map { adapter.toJson(it) }
    }
}
