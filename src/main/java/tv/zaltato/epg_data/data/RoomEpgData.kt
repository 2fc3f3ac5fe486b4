package tv.zaltato.epg_data.data

import epgdb.ChannelDao
import epgdb.EpgDao
import epgdb.MediaSessionWrapper
import h6.b0_2

/**
 * Abstract; a subclass must supply all three DAO accessors.
 */
abstract class RoomEpgData : b0_2() {
    abstract fun channelDao(): ChannelDao
    abstract fun programDao(): MediaSessionWrapper
    abstract fun epgDao(): EpgDao
}
