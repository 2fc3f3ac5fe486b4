/*
 * Declares a Room database whose generated implementation supplies the channel,
 * MediaSessionWrapper and EPG DAOs.
 */
package tv.zaltato.epg_data.data

import epgdb.ChannelDao
import epgdb.EpgDao
import epgdb.MediaSessionWrapper
import androidx.room.RoomDatabase

abstract class RoomEpgData : RoomDatabase() {
    abstract fun channelDao(): ChannelDao
    abstract fun programDao(): MediaSessionWrapper
    abstract fun epgDao(): EpgDao
}
