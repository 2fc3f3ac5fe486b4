package epgdb

import androidx.room.RoomDatabase

// The DAOs of RoomEpgData, as Room's processor builds them over the database. No file queries them.

class ChannelDao(private val database: RoomDatabase)

class EpgDao(private val database: RoomDatabase)

/** The programme DAO (RoomEpgData.programDao()). */
class MediaSessionWrapper(private val database: RoomDatabase)
