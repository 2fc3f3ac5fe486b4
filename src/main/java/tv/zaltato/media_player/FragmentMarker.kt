package tv.zaltato.media_player

import streams.StreamProvider

/** A screen that plays media: it shows its controls on request and gives its stream settings. */
interface FragmentMarker {
    fun showControls()

    fun getStreamProvider(): StreamProvider
}
