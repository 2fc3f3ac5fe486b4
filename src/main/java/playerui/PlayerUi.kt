package playerui

import epg.EpgEntry
import ott.OttService

/** The channel list as the player's OTT model holds it: its places, or loading. */
data class DataState(val items: List<OttService.ListEntry>, val loading: Boolean)

/** A page of the player's list; no file reads more of it. */
class StatusState

/** A channel chosen to switch to: its id, while waiting, and whether it is confirmed. */
data class PendingState(val channelId: Int, val waiting: Boolean, val confirmed: Boolean)

/** The row under the player: the programmes of channel [channelId]. */
data class PlayerRow(val channelId: Int, val items: List<EpgEntry>)
