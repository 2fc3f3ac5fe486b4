package tv.zaltato.m3u.db

import androidx.room.RoomDatabase
import dbschema.clearTables
import playlists.ItemDao
import playlists.ListDao

/** The M3U playlists' Room database; DB_Impl supplies the DAOs. */
abstract class DB : RoomDatabase() {
    abstract fun getItemDao(): ItemDao
    abstract fun getListDao(): ListDao

    override fun clearAllTables() = clearTables("lists", "items")
}
