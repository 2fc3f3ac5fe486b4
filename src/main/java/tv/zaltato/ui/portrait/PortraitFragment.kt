/*
 * Hosts a Compose screen that shows a control row and a selection panel driven by
 * PortraitOttModel, and borrows the activity's video view while shown. Selection and loading are
 * read from the model's StateFlows, and taps either write back into selectionState or call reload,
 * which recomposes the screen. The video view's size and position are saved when it is attached in
 * onViewCreated and put back when it is released in onDestroyView.
 */
package tv.zaltato.ui.portrait

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import theme.CustomTheme
import theme.AppTheme
import portrait.SelectionPanel
import portrait.ToggleIcon
import ott.OttSection
import portrait.SelectionState
import portrait.ViewBounds
import tv.zaltato.android.R
import base.BaseFragment

class PortraitFragment: BaseFragment() {

    /**
     * The video view belongs to the activity layout, not to this fragment, so its bounds are
     * restored before the reference is dropped.
     */
    private var videoView: View? = null
    private var originalBounds: ViewBounds? = null
    private var fullscreenBounds: ViewBounds? = null

    @Composable
    fun PortraitScreen(
        context: Context,
        viewModel: PortraitOttModel = viewModel()
    ) {

        AppTheme {
            Box(modifier = Modifier.fillMaxSize()) {
                PortraitControls(viewModel = viewModel)
            }
        }
    }

    @Composable
    fun PortraitControls(viewModel: PortraitOttModel) {

        val selection by viewModel.selection.collectAsState()
        // The playlist is only taken when the playlist section is the first one
        val playlist = remember {
            // remember has no keys here, so this check runs once while PortraitControls stays in
            // composition, and later changes to the section history or playlist are not picked up.
            val ottService = viewModel.ottService
            if (ottService.sectionHistory.items().firstOrNull() == OttSection.PLAYLIST) {
                ottService.playlist!!
            } else {
                null
            }
        }

        Row(
            modifier = Modifier
                .height(56.dp)
                .fillMaxWidth()
                .background(CustomTheme.colors.background2)
                .padding(horizontal = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            val loading by viewModel.loading.collectAsState()
            // While loading, the sort icon is turned by -90 degrees and gets !loading as well, and
            // tapping it calls reload.
            val rotation = if(loading) -90f else 0f
            ToggleIcon(
                R.drawable.sort_white,
                0,
                !loading,
                rotation,
                false
            ) { viewModel.reload() }
            // Tapping this icon replaces the selection with a fresh SelectionState, and the icon
            // is also told whether the current selection is at level 0.
            ToggleIcon(
                R.drawable.lists_stable,
                R.drawable.lists_indicate,
                playlist?.isGroup() ?: false,
                0f,
                selection.level == 0
            ) { viewModel.selectionState.value = SelectionState() }
        }

        // Each selection the panel reports is written into selectionState, which flows back
        // through selection and recomposes the panel.
        SelectionPanel(selection) { viewModel.selectionState.value = it }
    }

    /**
     * Swaps the tracked video view. The old view gets its saved layout width, height and x/y back.
     * Then the new view's current values are saved and, if fullscreenBounds is set, replaced by
     * them. Passing the view already held does nothing, and passing null only restores the old
     * one.
     */
    private fun attachVideoView(view: View?) {
        if (videoView != view) {
            videoView?.let {
                originalBounds?.let { originalBounds ->
                    it.layoutParams.width = originalBounds.width
                    it.layoutParams.height = originalBounds.height
                    it.x = originalBounds.x
                    it.y = originalBounds.y
                    it.requestLayout()
                }
            }

            videoView = view

            view?.let {
                originalBounds = ViewBounds(
                    x = it.x,
                    y = it.y,
                    width = it.layoutParams.width,
                    height = it.layoutParams.height
                )

                fullscreenBounds?.let { fullscreenBounds ->
                    it.layoutParams.width = fullscreenBounds.width
                    it.layoutParams.height = fullscreenBounds.height
                    it.x = fullscreenBounds.x
                    it.y = fullscreenBounds.y
                    it.requestLayout()
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Returns a bare ComposeView whose content is set in onViewCreated, where the cast back to
        // ComposeView relies on this type.
        return ComposeView(requireContext())
    }

    override fun onDestroyView() {
        // Puts the video view's original bounds back and drops the reference before the view
        // hierarchy is torn down.
        attachVideoView(null)
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        attachVideoView(requireActivity().findViewById(R.id.video))

        (view as ComposeView).setContent {
            PortraitScreen(view.context)
        }
    }
}
