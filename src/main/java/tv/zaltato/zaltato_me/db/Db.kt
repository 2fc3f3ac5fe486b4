package tv.zaltato.zaltato_me.db

import androidx.room.RoomDatabase
import dbschema.clearTables
import users.UserDao

/** The ZaltatoMe users' Room database; Db_Impl supplies the DAO. */
abstract class Db : RoomDatabase() {
    abstract fun getUserDao(): UserDao

    override fun clearAllTables() = clearTables("users", "user_values")
}
