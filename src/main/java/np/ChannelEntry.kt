package np

import tv.zaltato.android.data.Channel

/** An entry of the OTT service's channel list. */
class ChannelEntry(val channel: Channel)
