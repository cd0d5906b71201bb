/*
 * Defines the Room database of Video rows, reached through VideoDao, and hands out one shared
 * instance. Dates, UUIDs and string lists go through the listed converters, and three migrations
 * step an existing database from schema 1 up to 4 by adding columns to video_info. get builds the
 * database on first use with the application context, so the instance holds that rather than the
 * caller's context.
 */
package com.brentvatne.offline_module.download.data

import android.content.Context
import android.database.SQLException
import android.util.Log
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import com.brentvatne.offline_module.download.data.converters.StringListConverter
import com.brentvatne.offline_module.download.model.Video
import com.brentvatne.offline_module.download.model.VideoDao

/**
 * An installed database at version 1, 2 or 3 is upgraded by chaining the migrations below; for
 * example, 2 to 4 runs MIGRATION_2_3 and then MIGRATION_3_4.
 */
@Database(entities = [Video::class], version = 4)
@TypeConverters(DateConverter::class, UUIDConverter::class, StringListConverter::class)
abstract class VideoDatabase : RoomDatabase() {
    abstract fun videoDao(): VideoDao

    companion object {
        @Volatile
        private var INSTANCE: VideoDatabase? = null

        private val MIGRATION_1_2 = object : Migration(1, 2) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // An SQLException, such as one for a column that already exists, is logged and not
                // rethrown, so the migration returns normally.
                try {
                    database.execSQL("ALTER TABLE video_info ADD COLUMN bitrate INTEGER NOT NULL DEFAULT 0")
                } catch (e: SQLException) {
                    Log.e("MIGRATION", "MIGRATION_ERROR", e)
                }
            }
        }

        private val MIGRATION_2_3 = object : Migration(2, 3) {
            override fun migrate(database: SupportSQLiteDatabase) {
                try {
                    // SQLite needs a DEFAULT when adding a NOT NULL column, so existing rows get
                    // an empty string here.
                    database.execSQL("ALTER TABLE video_info ADD COLUMN formatDataJsonList TEXT NOT NULL DEFAULT ''")
                    database.execSQL("ALTER TABLE video_info ADD COLUMN userId TEXT NOT NULL DEFAULT ''")
                } catch (e: SQLException) {
                    Log.e("MIGRATION", "MIGRATION_ERROR", e)
                }
            }
        }

        private val MIGRATION_3_4 = object : Migration(3, 4) {
            override fun migrate(database: SupportSQLiteDatabase) {
                try {
                    //ALTER TABLE operations
                    database.execSQL("ALTER TABLE video_info ADD COLUMN assetJson TEXT NOT NULL DEFAULT '' ")
                    // rootAssetJson and image are nullable, so existing rows get NULL.
                    database.execSQL("ALTER TABLE video_info ADD COLUMN rootAssetJson TEXT DEFAULT NULL ")
                    database.execSQL("ALTER TABLE video_info ADD COLUMN image TEXT DEFAULT NULL")
                } catch (e: SQLException) {
                    Log.e("MIGRATION", "MIGRATION_ERROR", e)
                }
            }
        }

        //Singelton pattern usage
        fun get(context: Context): VideoDatabase {
            // Lock-free fast path; the volatile field makes an already built instance visible to
            // other threads.
            INSTANCE?.let { return it }
            synchronized(this) {
                // Checked again under the lock so two threads racing past the first check don't
                // build two databases.
                INSTANCE?.let { return it }
                return Room.databaseBuilder(
                    context.applicationContext,
                    VideoDatabase::class.java,
                    "word_database"
                )
                    .addMigrations(MIGRATION_1_2)
                    .addMigrations(MIGRATION_2_3)
                    .addMigrations(MIGRATION_3_4)
                    .build().also {
                        INSTANCE = it
                    }
            }
        }
    }

}
