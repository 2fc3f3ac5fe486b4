package uc

import tv.zaltato.android.internal.Playlist

/** The K3 progress store: the account key, and a channel asked for before the app was ready. */
object ProgressProvider {
    var key: String? = null

    /** A channel id to open once the app is READY; 0 when none is waiting. */
    var pendingId = 0

    fun process(id: Int) {
        pendingId = 0
        Playlist.setActiveChannel(id)
    }
}
