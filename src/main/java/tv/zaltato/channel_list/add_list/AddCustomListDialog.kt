/*
 * Shows a dialog for adding a custom channel list. onCreate collects three view-model flows on the
 * dialog's lifecycle, and onViewCreated attaches the save, cancel, launcher checkbox and text
 * listeners. The view model is built through a factory that receives the dialog.
 */
package tv.zaltato.channel_list.add_list

import addlist.AddCustomListViewModel
import ui.BaseDialog
import addlist.ChannelListStateCollector
import addlist.ClickListener
import addlist.LauncherEventCollector
import addlist.ListStateCollector
import android.os.Bundle
import android.view.View
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import by.kirich1409.viewbindingdelegate.viewBinding
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import factories.ViewModelLambdas
import settings.Settings as FormSettings
import tv.zaltato.android.R
import tv.zaltato.channel_list.databinding.AddCustomListBinding
import ui.TextChangeWatcher

class AddCustomListDialog : BaseDialog(R.layout.add_custom_list, 0) {
    val viewModel: AddCustomListViewModel by viewModels(factoryProducer = ViewModelLambdas(24, this))
    val binding by viewBinding(AddCustomListBinding::bind)

    lateinit var formSettings: FormSettings

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel.channelListState.onEach(ChannelListStateCollector(this, null)).launchIn(lifecycleScope)
        viewModel.listState.onEach(ListStateCollector(this, null)).launchIn(lifecycleScope)
        viewModel.showLauncherEvent.onEach(LauncherEventCollector(this, null)).launchIn(lifecycleScope)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Save and cancel share the ClickListener class and are told apart only by the second
        // argument.
        binding.save.setOnClickListener(ClickListener(this, 0))
        binding.cancel.setOnClickListener(ClickListener(this, 1))
        // The checkbox writes straight to the view model with no flow or validation in between.
        binding.useForLauncher.setOnCheckedChangeListener { _, checked -> viewModel.useForLauncher = checked }
        binding.textEdit.addTextChangedListener(TextChangeWatcher(this, 4))
    }
}
