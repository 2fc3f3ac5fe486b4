/*
 * Room database exposing file and media DAOs; clearAllTables passes the nine listed table names to
 * clearTables.
 */
package tv.zaltato.files.db

import filesdb.CancellableJob
import filesdb.FileDao
import androidx.room.RoomDatabase
import dbschema.clearTables

abstract class FilesDatabase : RoomDatabase() {
    abstract fun fileDao(): FileDao
    abstract fun mediaDao(): CancellableJob

    override fun clearAllTables() = clearTables("shares", "files", "images", "videos", "serials", "movies", "music", "dirs", "progress")
}
