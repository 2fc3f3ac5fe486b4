package tv.zaltato.ui.main

import tv.zaltato.android.data.Data

/** Puts the picture of channel [channelId] into [view]: its last frame, else its logo (the main version's Channel). */
internal fun loadLogo(channelId: Int, view: LastChannelView) {
    val channel = Data.getInstance().getChannelById(channelId) ?: return
    view.logoBitmap = channel.screen ?: channel.logo
    view.invalidate()
}
