package filesdb

import androidx.room.RoomDatabase

// The DAOs of FilesDatabase, as Room's processor builds them over the database. No file queries them.

class FileDao(private val database: RoomDatabase)

/** The shares DAO (FilesDatabase.mediaDao()). */
class CancellableJob(private val database: RoomDatabase)
