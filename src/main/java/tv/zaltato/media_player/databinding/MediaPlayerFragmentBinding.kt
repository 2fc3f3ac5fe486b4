/*
 * Holds the media player screen's views, typed so callers reach the player's own widgets directly.
 * touchController is the tap surface that toggles the controls through its Listener, and
 * visualizer is the WaveformView fed by setWaveformData. seekBar is the MediaSeekBar, which takes
 * duration, position and buffered progress in milliseconds. The other fields are the panels, the
 * seek, volume and stream buttons, the seek hints, and the Row with its header. bind casts the
 * root to InterfaceConstraintLayout and looks up each child by id in constructor order.
 */
package tv.zaltato.media_player.databinding

import android.view.View
import androidx.viewbinding.ViewBinding
import tv.zaltato.android.R
import tv.zaltato.common.interface_layout.InterfaceConstraintLayout
import tv.zaltato.common.views.IconButton
import tv.zaltato.media_player.MediaPlayerTouchControllerWrapper
import tv.zaltato.media_player.MediaSeekBar
import tv.zaltato.media_player.WaveformView
import tv.zaltato.module.row.v2.Row

/** Binding of layout/media_player_fragment. */
class MediaPlayerFragmentBinding(
    private val rootView: InterfaceConstraintLayout,
    @JvmField val touchController: MediaPlayerTouchControllerWrapper,
    @JvmField val visualizer: WaveformView,
    @JvmField val settingsPanel: View,
    @JvmField val controlsPanel: View,
    @JvmField val buttonsContainer: View,
    @JvmField val seekBackButton: IconButton,
    @JvmField val seekForwardButton: IconButton,
    @JvmField val volumeDownButton: View,
    @JvmField val volumeUpButton: View,
    @JvmField val nextStreamButton: View,
    @JvmField val streamSettings: View,
    @JvmField val audioPanel: View,
    @JvmField val seekBar: MediaSeekBar,
    @JvmField val rowHeader: View,
    @JvmField val row: Row,
    @JvmField val seekForwardHint: View,
    @JvmField val seekBackHint: View,
) : ViewBinding {
    /**
     * Typed as InterfaceConstraintLayout, the class that bind casts to.
     */
    override fun getRoot() = rootView

    companion object {
        /**
         * Static on the JVM for Java callers.
         */
        @JvmStatic
        fun bind(view: View) = MediaPlayerFragmentBinding(
            view as InterfaceConstraintLayout, view.findViewById(R.id.touchController), view.findViewById(R.id.visualizer),
            view.findViewById(R.id.settingsPanel), view.findViewById(R.id.controlsPanel), view.findViewById(R.id.buttonsContainer),
            view.findViewById(R.id.seekBackButton), view.findViewById(R.id.seekForwardButton), view.findViewById(R.id.volumeDownButton),
            view.findViewById(R.id.volumeUpButton), view.findViewById(R.id.nextStreamButton), view.findViewById(R.id.streamSettings),
            view.findViewById(R.id.audioPanel), view.findViewById(R.id.seekBar), view.findViewById(R.id.rowHeader),
            view.findViewById(R.id.row), view.findViewById(R.id.seekForwardHint), view.findViewById(R.id.seekBackHint)
        )
    }
}
