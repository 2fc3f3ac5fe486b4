/*
 * Holds one media session, made with the wrapper and tagged "MainActivity", and passes metadata
 * and the active flag straight to it.
 */
package mediasession

import android.content.Context
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.MediaSessionCompat

/** The activity's media session and its controller. */
class MediaSessionWrapper(context: Context) {
    val session = MediaSessionCompat(context, "MainActivity")
    /**
     * Read from the session on each access, not kept.
     */
    val controller: MediaControllerCompat get() = session.controller

    fun setMetadata(metadata: MediaMetadataCompat) = session.setMetadata(metadata)

    fun setActive(active: Boolean) {
        session.isActive = active
    }
}
