package dbschema

import androidx.room.RoomDatabase
import androidx.room.RoomOpenHelper
import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * Room's open-helper delegate of the app's databases at schema [version]: creates and drops the
 * tables of the database of [kind] (1 EPG, 2 files, 4 users, 5 M3U playlists). The tree holds no
 * column layout and no DAO query, so each table holds its row id.
 */
class Callback(database: RoomDatabase, version: Int, kind: Int) : RoomOpenHelper.Delegate(version) {
    private val tables = when (kind) {
        1 -> listOf("channels", "items", "tags")
        2 -> listOf("shares", "files", "images", "videos", "serials", "movies", "music", "dirs", "progress")
        4 -> listOf("users", "user_values")
        else -> listOf("lists", "items")
    }

    override fun createAllTables(db: SupportSQLiteDatabase) =
        tables.forEach { db.execSQL("CREATE TABLE IF NOT EXISTS `$it` (`id` INTEGER PRIMARY KEY)") }

    override fun dropAllTables(db: SupportSQLiteDatabase) = tables.forEach { db.execSQL("DROP TABLE IF EXISTS `$it`") }

    override fun onCreate(db: SupportSQLiteDatabase) {}

    override fun onOpen(db: SupportSQLiteDatabase) {}
}

/** Deletes every row of [tables] in one transaction, as Room's generated clearAllTables does. */
fun RoomDatabase.clearTables(vararg tables: String) {
    assertNotMainThread()
    val db = openHelper.writableDatabase
    try {
        beginTransaction()
        tables.forEach { db.execSQL("DELETE FROM `$it`") }
        setTransactionSuccessful()
    } finally {
        endTransaction()
    }
}
