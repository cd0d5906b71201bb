/*
 * Room access to video_info by url: get returns null when no row matches, insert replaces on
 * conflict, and update and delete match rows by primary key.
 */
package com.brentvatne.offline_module.download.model

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update

@Dao
interface VideoDao {
    @Query("SELECT * FROM video_info WHERE url = :url")
    fun get(url: String): Video?

    // A video downloaded again replaces its old record.
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(video: Video)

    @Update
    fun update(video: Video)

    @Delete
    fun delete(video: Video)
}
