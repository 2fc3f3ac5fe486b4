package users

import androidx.room.RoomDatabase

/** The DAO of the ZaltatoMe user database (tv.zaltato.zaltato_me.db.Db), as Room's processor builds it. No file queries it. */
class UserDao(private val database: RoomDatabase)
