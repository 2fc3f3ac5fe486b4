package playlists

import androidx.room.RoomDatabase

// The DAOs of the M3U playlist database (tv.zaltato.m3u.db.DB), as Room's processor builds them. No file queries them.

class ItemDao(private val database: RoomDatabase)

class ListDao(private val database: RoomDatabase)
