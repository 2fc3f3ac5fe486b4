/*
 * Gathers the player screen's views into one object. bind casts the root, looks every control up
 * by id, and groups the app bar's views in AppBar and the top panel in Panel. Callers then read
 * fields instead of searching the tree. A few views are also reached under a second name through
 * getters that return the same objects.
 */
package tv.zaltato.ui.databinding

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.mediarouter.app.MediaRouteButton
import androidx.viewbinding.ViewBinding
import tv.zaltato.android.R
import tv.zaltato.common.interface_layout.InterfaceConstraintLayout
import tv.zaltato.common.views.IconButton
import tv.zaltato.common.views.Slider
import tv.zaltato.module.row.v2.Row
import tv.zaltato.ui.main.PlayerControls

/** Binding of layout/main_player_fragment. The seek bar's labels and buttons are also reached under the Slider's names (forwardSeekText …). */
class MainPlayerFragmentBinding(
    private val rootView: InterfaceConstraintLayout,
    @JvmField val appBar: AppBar,
    @JvmField val topPanel: Panel,
    @JvmField val btnStreams: View,
    @JvmField val bottomPanel: View,
    @JvmField val controls: View,
    @JvmField val rowsPanel: View,
    @JvmField val row: Row,
    @JvmField val btnRewind: IconButton,
    @JvmField val btnForward: IconButton,
    @JvmField val rewindLabel: TextView,
    @JvmField val forwardLabel: TextView,
    @JvmField val backwardSeekIcon: ImageView,
    @JvmField val forwardSeekIcon: ImageView,
    @JvmField val btnArchive: View,
    @JvmField val btnMenu: View,
    @JvmField val btnInfo: View,
    @JvmField val btnPlay: View,
    @JvmField val btnPrevious: View,
    @JvmField val btnNext: View,
    @JvmField val btnLive: View,
    @JvmField val btnClose: View,
    @JvmField val playerControls: PlayerControls,
    @JvmField val seekBar: Slider,
) : ViewBinding {
    /**
     * Typed as InterfaceConstraintLayout, so callers get the custom root without casting.
     */
    override fun getRoot() = rootView

    /**
     * These are aliases, not copies: each getter returns the very view held in the matching field,
     * so a listener set through either name lands on one view.
     */
    val backwardSeekButton get() = btnRewind
    val forwardSeekButton get() = btnForward
    val backwardSeekText get() = rewindLabel
    val forwardSeekText get() = forwardLabel

    /** The app bar: the cast button and the bar's buttons. */
    class AppBar(
        @JvmField val root: View,
        @JvmField val mediaRouteButton: MediaRouteButton,
        @JvmField val btnQuick: View,
        @JvmField val btnPiP: View,
        @JvmField val btnSettings: View,
        @JvmField val btnRecords: View,
        @JvmField val timeView: View,
    )

    /** A panel moved as one. */
    class Panel(@JvmField val root: View)

    companion object {
        @JvmStatic
        fun bind(view: View) = view.run {
            // The root must be an InterfaceConstraintLayout or the cast throws. The AppBar ids are
            // searched in the whole screen, not only under appBar. Arguments follow the
            // constructor's order, so a new view needs its parameter and its lookup at the same
            // position.
            MainPlayerFragmentBinding(
                view as InterfaceConstraintLayout,
                AppBar(
                    findViewById(R.id.appBar), findViewById(R.id.mediaRouteButton), findViewById(R.id.btnQuick),
                    findViewById(R.id.btnPiP), findViewById(R.id.btnSettings), findViewById(R.id.btnRecords), findViewById(R.id.timeView)
                ),
                Panel(findViewById(R.id.topPanel)), findViewById(R.id.btnStreams), findViewById(R.id.bottomPanel),
                findViewById(R.id.controls), findViewById(R.id.rowsPanel), findViewById(R.id.row), findViewById(R.id.btnRewind),
                findViewById(R.id.btnForward), findViewById(R.id.rewindLabel), findViewById(R.id.forwardLabel),
                findViewById(R.id.backwardSeekIcon), findViewById(R.id.forwardSeekIcon), findViewById(R.id.btnArchive),
                findViewById(R.id.btnMenu), findViewById(R.id.btnInfo), findViewById(R.id.btnPlay), findViewById(R.id.btnPrevious),
                findViewById(R.id.btnNext), findViewById(R.id.btnLive), findViewById(R.id.btnClose), findViewById(R.id.playerControls),
                findViewById(R.id.seekBar)
            )
        }
    }
}
