package addlist

import android.content.pm.PackageManager
import android.view.View
import androidx.lifecycle.ViewModel
import kotlin.coroutines.Continuation
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.flowOf
import ott.OttService
import tv.zaltato.android.AppSingleton
import tv.zaltato.android.internal.Playlist
import tv.zaltato.channel_list.add_list.AddCustomListDialog

/** The model of the dialog that adds one of the user's own lists (K3's custom lists) under the name typed. */
class AddCustomListViewModel(val ottService: OttService) : ViewModel() {
    /** The name typed. */
    val listState = MutableStateFlow("")

    private val madeList = MutableStateFlow<Int?>(null)

    /** The id of the list made, null until it is saved. */
    val channelListState = madeList.asStateFlow()

    /** Whether the list can be shown on the home screen: on TV devices (with the leanback launcher). */
    val showLauncherEvent = flowOf(AppSingleton.getAppContext().packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK))

    /** The list is to be shown on the home screen. */
    var useForLauncher = false

    /** Adds an empty list under the name typed and shows it, as Playlist.addCustomList does (a blank name adds none). */
    fun save() {
        val name = listState.value.trim()
        if (name.isEmpty()) return
        Playlist.addCustomList(name, false)
        madeList.value = Playlist.customLists?.items?.lastOrNull()?.id
    }
}

/** Closes the dialog once its list is made. */
class ChannelListStateCollector(private val dialog: AddCustomListDialog, continuation: Continuation<Unit>?) : suspend (Int?) -> Unit {
    override suspend fun invoke(id: Int?) {
        if (id != null) dialog.dismiss()
    }
}

/** Save is possible once a name is typed. */
class ListStateCollector(private val dialog: AddCustomListDialog, continuation: Continuation<Unit>?) : suspend (String) -> Unit {
    override suspend fun invoke(name: String) {
        if (dialog.view != null) dialog.binding.save.isEnabled = name.isNotBlank()
    }
}

/** Shows the home-screen choice where the device has a launcher for it. */
class LauncherEventCollector(private val dialog: AddCustomListDialog, continuation: Continuation<Unit>?) : suspend (Boolean) -> Unit {
    override suspend fun invoke(show: Boolean) {
        if (dialog.view != null) dialog.binding.useForLauncher.visibility = if (show) View.VISIBLE else View.GONE
    }
}

/** The dialog's buttons: 0 saves the list, 1 cancels. */
class ClickListener(private val dialog: AddCustomListDialog, private val button: Int) : View.OnClickListener {
    override fun onClick(v: View) = if (button == 0) dialog.viewModel.save() else dialog.dismiss()
}
