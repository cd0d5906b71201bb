package com.brentvatne.offline_module.download.model

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import java.util.Date
import java.util.UUID

/**
 * One downloaded video. The defaults are those of the columns that migrations 1->2->3->4 add, so
 * a new database and an upgraded one have the same schema.
 */
@Entity(tableName = "video_info")
data class Video(
    @PrimaryKey val url: String,
    val assetName: String,
    val id: String,
    var licenseKeyId: ByteArray,
    val createDateTime: Date,
    val progressDateTime: Date,
    val refreshLicenseUuid: UUID,
    val videoRefreshTasksUuid: UUID,
    @ColumnInfo(defaultValue = "0") val bitrate: Int,
    @ColumnInfo(defaultValue = "") val formatDataJsonList: List<String>,
    @ColumnInfo(defaultValue = "") val userId: String,
    @ColumnInfo(name = "assetJson", defaultValue = "") val asset: String,
    @ColumnInfo(name = "rootAssetJson", defaultValue = "NULL") val root: String?,
    @ColumnInfo(defaultValue = "NULL") val image: String?,
    val expirationDate: Date,
) {
    /** The download completed when its record was created. */
    val downloadDate: Date
        get() = createDateTime
}
