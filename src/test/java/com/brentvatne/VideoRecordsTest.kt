/*
 * Builds a version 1 database by hand, then opens it through VideoDatabase so Room migrates it. It
 * checks that the old row survives with defaults in the newer columns. A new Video with every
 * field set is then written and read back unchanged.
 */
package com.brentvatne

import android.database.sqlite.SQLiteDatabase
import com.brentvatne.offline_module.download.data.VideoDatabase
import com.brentvatne.offline_module.download.model.Video
import java.util.Date
import java.util.UUID
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class VideoRecordsTest {

    @Test
    fun `a version 1 database upgrades to version 4 with its row, and records round-trip`() {
        // The file name must be the one VideoDatabase opens, and the databases folder doesn't
        // exist yet in a fresh test app.
        val file = TestHost.app.getDatabasePath("word_database").apply { parentFile!!.mkdirs() }
        val uuid = UUID.randomUUID()
        SQLiteDatabase.openOrCreateDatabase(file, null).use { db ->
            db.execSQL(
                "CREATE TABLE video_info (url TEXT NOT NULL PRIMARY KEY, assetName TEXT NOT NULL, " +
                    "id TEXT NOT NULL, licenseKeyId BLOB NOT NULL, createDateTime INTEGER NOT NULL, " +
                    "progressDateTime INTEGER NOT NULL, refreshLicenseUuid TEXT NOT NULL, " +
                    "videoRefreshTasksUuid TEXT NOT NULL, expirationDate INTEGER NOT NULL)"
            )
            db.execSQL(
                "INSERT INTO video_info VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)",
                arrayOf("https://v1/a.mpd", "Old", "1", byteArrayOf(1), 1000, 2000, "$uuid", "$uuid", 3000)
            )
            // Setting the version to 1 makes Room run its migrations up to version 4 on first
            // open.
            db.version = 1
        }
        val dao = VideoDatabase.get(TestHost.app).videoDao()

        val old = TestHost.offMain { dao.get("https://v1/a.mpd") }!!
        assertEquals(listOf("Old", Date(1000), uuid, Date(3000)), listOf(old.assetName, old.downloadDate, old.refreshLicenseUuid, old.expirationDate))
        // Columns that version 1 lacked read back as 0, an empty list, empty strings and nulls.
        assertEquals(listOf(0, emptyList<String>(), "", "", null, null), listOf(old.bitrate, old.formatDataJsonList, old.userId, old.asset, old.root, old.image))

        val video = Video(
            "https://v4/b.mpd", "New", "2", byteArrayOf(7, 8), Date(10), Date(20), UUID.randomUUID(), UUID.randomUUID(),
            800_000, listOf("""{"periodIndex":0}""", "x"), "user", "{}", null, "image.png", Date(30)
        )
        TestHost.offMain { dao.insert(video) }
        val stored = TestHost.offMain { dao.get(video.url) }!!
        // The copy takes video's own key array so this comparison covers every other field, and
        // the key bytes are checked by content next.
        assertEquals(video, stored.copy(licenseKeyId = video.licenseKeyId))
        assertArrayEquals(video.licenseKeyId, stored.licenseKeyId)
    }
}
