package ott

/** A channel of the OTT service's lists: the main version's channel (its id, title, logo …). */
typealias ChannelEntry = tv.zaltato.android.data.Channel
