package screen

import android.app.Activity
import android.content.Intent
import android.view.View
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import androidx.navigation.fragment.findNavController
import drawables.DashboardDrawable
import drawables.LetterDrawable
import kotlin.coroutines.Continuation
import listener.OnEnterCodeListener
import metaitems.MetaItem
import dashboarddata.RowItems
import services.CatalogMeta
import services.ProgramMeta
import content.CatalogSource
import com.google.android.material.snackbar.Snackbar
import tv.zaltato.android.R
import tv.zaltato.android.data.Channel
import tv.zaltato.android.internal.Playlist
import tv.zaltato.dashboard.DashBoardFragment
import tv.zaltato.dashboard.catalog.CatalogSelectButton
import viewmodel.FocusAction
import viewmodel.RowSelection

// The dashboard's collectors (DashBoardFragment.onCreate): each value of a model's flow to the screen.

/** A setting changed: the dashboard loads again. */
class OnSettingsChanged(private val fragment: DashBoardFragment, continuation: Continuation<Unit>?) : suspend (String) -> Unit {
    override suspend fun invoke(key: String) = fragment.loadDashboardData()
}

/** The channel playing last: a message with its programme, whose action ([handler]) plays it again. */
class OnLastEpg(private val fragment: DashBoardFragment, private val handler: (Channel) -> Unit, continuation: Continuation<Unit>?) : suspend (Channel?) -> Unit {
    override suspend fun invoke(channel: Channel?) {
        val view = fragment.view ?: return
        channel ?: return
        Snackbar.make(view, channel.now?.title ?: channel.title, Snackbar.LENGTH_LONG)
            .setAction(R.string.dashboard_continue) { handler(channel) }.show()
    }
}

/** The content rows' new list. */
class OnLatestRowResponse(private val fragment: DashBoardFragment, continuation: Continuation<Unit>?) : suspend (RowItems) -> Unit {
    override suspend fun invoke(items: RowItems) = fragment.binding.contentFrame.setItems(items)
}

class OnAlertRequestOne(private val fragment: DashBoardFragment, continuation: Continuation<Unit>?) : suspend (String) -> Unit {
    override suspend fun invoke(message: String) = fragment.showMessage(message)
}

class OnAlertRequest(private val fragment: DashBoardFragment, continuation: Continuation<Unit>?) : suspend (String) -> Unit {
    override suspend fun invoke(message: String) = fragment.showMessage(message)
}

/** The layout between the content rows (0) and the widgets (1). */
class OnRowsVisibility(private val fragment: DashBoardFragment, continuation: Continuation<Unit>?) : suspend (Float) -> Unit {
    override suspend fun invoke(progress: Float) = fragment.applyCollapseProgress(progress)
}

/** The backdrop's pictures: the model turns over them. */
class OnTrailers(private val fragment: DashBoardFragment, continuation: Continuation<Unit>?) : suspend (List<String>) -> Unit {
    override suspend fun invoke(trailers: List<String>) = fragment.dashboardViewModel.rotateTrailers(trailers.size)
}

/** The backdrop's picture now, loaded into the top background. */
class OnTrailerIndex(private val fragment: DashBoardFragment, continuation: Continuation<Unit>?) : suspend (Int) -> Unit {
    override suspend fun invoke(index: Int) {
        val background = fragment.binding.topBackground.background as? DashboardDrawable ?: return
        val url = fragment.widgetsViewModel.trailers.value.getOrNull(index) ?: return
        fragment.imageManager.load(fragment.requireContext(), { background.picture = it }, url)
    }
}

/** An activity that asks for the PIN, started for its result. */
class OnPinRequestParam(private val fragment: DashBoardFragment, continuation: Continuation<Unit>?) : suspend (Intent) -> Unit {
    override suspend fun invoke(intent: Intent) = fragment.launcherOne.launch(intent)
}

/** The channels watched last, in the channels row. */
class OnMainHistory(private val fragment: DashBoardFragment, continuation: Continuation<Unit>?) : suspend (List<Playlist.ChannelItem>) -> Unit {
    override suspend fun invoke(channels: List<Playlist.ChannelItem>) = fragment.channelAdapter.submit(channels)
}

/** A channel was watched: it is the last one now. */
class OnWatchedEvent(private val fragment: DashBoardFragment, continuation: Continuation<Unit>?) : suspend (Int) -> Unit {
    override suspend fun invoke(channelId: Int) = fragment.dashboardViewModel.updateLastEpg()
}

/** The weather widgets' items. */
class OnWidgetItems(private val fragment: DashBoardFragment, continuation: Continuation<Unit>?) : suspend (List<Any>) -> Unit {
    override suspend fun invoke(items: List<Any>) = fragment.weatherAdapter.submit(items)
}

/** The OTT meta (tag names) changed: the row header shows the current item again. */
class OnMetaChanges(private val fragment: DashBoardFragment, continuation: Continuation<Unit>?) : suspend (Unit) -> Unit {
    override suspend fun invoke(unit: Unit) {
        val header = fragment.binding.rowHeader
        header.meta = fragment.meta
        header.imageManager = fragment.imageManager
        header.bindItem(null)
        header.bindItem(fragment.binding.contentFrame.getCurrentMeta())
    }
}

/** A selection to restore ([FocusAction.UPDATE]): the content row scrolls to it and focuses it. */
class OnSelectedChannel(private val fragment: DashBoardFragment, continuation: Continuation<Unit>?) : suspend (RowSelection) -> Unit {
    override suspend fun invoke(selection: RowSelection) {
        if (selection.action != FocusAction.UPDATE || selection.position < 0) return
        selection.action = FocusAction.NONE
        val row = fragment.binding.contentFrame.mainRow
        row.scrollToPosition(selection.position)
        row.post { row.findViewHolderForAdapterPosition(selection.position)?.itemView?.requestFocus() }
    }
}

/** A selection made: the content rows take the focus. */
class OnSelectedChannelFocus(private val fragment: DashBoardFragment, continuation: Continuation<Unit>?) : suspend (RowSelection) -> Unit {
    override suspend fun invoke(selection: RowSelection) {
        if (selection.position >= 0) fragment.view?.let { fragment.binding.contentFrame.requestFocus() }
    }
}

/**
 * The dashboard's callbacks: 0 the content row's current item (shown by the row header), 1 the root
 * menu's width (the layout follows it), 2 the root menu's request to open (true) or close.
 */
class DashboardCallbacks(private val fragment: DashBoardFragment, private val id: Int) : (Any?) -> Unit, OnEnterCodeListener {
    override fun invoke(value: Any?) {
        val binding = fragment.binding
        when (id) {
            1 -> fragment.applyCollapseProgress(fragment.mainViewModel.rowsVisibility.value)
            2 -> binding.rootRecycler.open = value == true
        }
    }

    override fun onChange(value: Float) {}

    override fun onChange(item: Any?) {
        val header = fragment.binding.rowHeader
        header.meta = fragment.meta
        header.imageManager = fragment.imageManager
        header.bindItem(item as? MetaItem)
    }
}

/**
 * The dashboard's clicks: 0 the screen (closes the root menu), 3 the first header button (back to
 * the player), 5 the second (opens or closes the root menu), 4 the third (loads again), and the
 * catalogue buttons (2, 9, 6, 1, 8, 7: the first to the sixth), each checked alone; the first two
 * show their catalogue ([CatalogSource]), the third to the sixth, which no file names, show none.
 */
class DashboardClickListener(private val fragment: DashBoardFragment, private val id: Int) : View.OnClickListener {
    override fun onClick(view: View) {
        val binding = fragment.binding
        when (id) {
            0 -> binding.rootRecycler.open = false
            3 -> fragment.findNavController().navigateUp()
            4 -> fragment.loadDashboardData()
            5 -> binding.rootRecycler.open = !binding.rootRecycler.open
            else -> {
                val buttons = binding.catalog.run {
                    listOf(firstCatalogButton, secondCatalogButton, thirdCatalogButton, fourthCatalogButton, fifthCatalogButton, sixthCatalogButton)
                }
                val index = CATALOG_BUTTONS.indexOf(id)
                buttons.forEachIndexed { i, button -> (button as CatalogSelectButton).checked = i == index }
                fragment.dashboardViewModel.selectCatalog(index)
            }
        }
    }

    private companion object {
        val CATALOG_BUTTONS = listOf(2, 9, 6, 1, 8, 7)
    }
}

/** The content rows' clicks and long clicks (0, 1: the item plays) and the channels row's focus (2: the widgets are shown). */
class RowCallbacks(private val fragment: DashBoardFragment, private val id: Int) : listener.ValueListener, listener.RowFocusListener {
    override fun onValueChanged(from: Int, to: Int) {}

    override fun onValue(view: View, item: Any?) {
        when (item) {
            is ProgramMeta -> fragment.openPlayer(item.epg.id.toLong(), item.epg.channelId.toLong(), 0)
            is CatalogMeta -> if (item.item.source == CatalogSource.ZALTATO) fragment.openPlayer(0, item.item.id.toLong(), 0)
        }
    }

    override fun onFocus(view: View) = fragment.mainViewModel.show(1)
}

/** A row's focus frame ([drawable]) is shown while the row has focus. */
class RowFocusChangeListener(private val drawable: LetterDrawable, private val id: Int) : View.OnFocusChangeListener {
    override fun onFocusChange(view: View, hasFocus: Boolean) {
        drawable.shown = hasFocus
    }
}

/** A row's focus frame ([drawable]) follows its focused item. */
class RowFocusListener(private val drawable: LetterDrawable, private val id: Int) : (View?) -> Unit {
    override fun invoke(view: View?) {
        drawable.target = view
    }
}

/** A click on the weather loads it again. */
class WeatherClickListener(private val fragment: DashBoardFragment) : View.OnClickListener {
    override fun onClick(view: View) = fragment.widgetsViewModel.loadWidgetsData()
}

/** The result of an activity the dashboard started (0: the PIN request, 1): a confirmed one loads the dashboard again. */
class LauncherCallbacks(private val fragment: DashBoardFragment, private val id: Int) : ActivityResultCallback<ActivityResult> {
    override fun onActivityResult(result: ActivityResult) {
        if (result.resultCode == Activity.RESULT_OK) fragment.loadDashboardData()
    }
}

/** The contract of the dashboard's first activity request: an activity started for its result. */
typealias ResultContract = androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult
