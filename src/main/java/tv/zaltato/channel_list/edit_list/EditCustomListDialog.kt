/*
 * Shows an editor for a custom list's name, with buttons that open the athletes or favourites list
 * or toggle edit mode. The name is kept in EditListModel: the text field is filled from it and
 * writes back on every change. The toggle only flips the model's editMode flag, and the collector
 * started in onViewCreated reacts to each value.
 */
package tv.zaltato.channel_list.edit_list

import android.os.Bundle
import android.view.View

import androidx.core.widget.doAfterTextChanged
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope

import by.kirich1409.viewbindingdelegate.viewBinding

import tv.zaltato.android.R
import tv.zaltato.channel_list.databinding.EditCustomListBinding

import ui.BaseDialog

import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

class EditCustomListDialog : BaseDialog(R.layout.edit_custom_list, 1) {

    private val model by viewModels<EditListModel>()

    private val binding by viewBinding(EditCustomListBinding::bind)

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
    }

    override fun onViewCreated(view: View, state: Bundle?) {
        super.onViewCreated(view, state)

        binding.toAthleteList.setOnClickListener {
            wireframe.athletesList()
        }

        binding.toFavoriteList.setOnClickListener {
            wireframe.favoritesList()
        }

        binding.toMyLists.setOnClickListener {
            // Only flips the flag; the editModeState collector below updates the label, field and
            // keyboard.
            model.editMode.value = !model.editMode.value
        }

        // The field is filled before the listener is attached, so this first set does not echo
        // back into the model.
        binding.textEdit.text = model.listName
        binding.textEdit.doAfterTextChanged {
            model.listName = it.toString()
        }

        // A StateFlow hands its current value to a new collector at once, so the field is disabled
        // and the label set as soon as the view exists. Collection runs in the view lifecycle's
        // scope.
        model.editModeState.onEach { isEdit ->
            binding.toMyLists.text = tr(if (isEdit) EDIT_TO_MY_LISTS else SHOW_TO_MY_LISTS)

            binding.textEdit.isEnabled = isEdit

            if (isEdit) {
                showKeyboard(binding.textEdit)
            }
            else {
                model.listName = binding.textEdit.text?.toString() ?: model.listName
                closeKeyboard(binding.textEdit)
            }
        }.launchIn(viewLifecycleOwner.lifecycleScope)
    }
}
