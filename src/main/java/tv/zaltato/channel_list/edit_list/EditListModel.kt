/*
 * Holds the name editor's state: an edit-mode flag that starts false and is also exposed
 * read-only, and a list name seeded from the current account.
 */
package tv.zaltato.channel_list.edit_list

import account.Account

import androidx.lifecycle.ViewModel

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

import ott.OttService

internal class EditListModel(val ottService: OttService): ViewModel() {

    val account: Account

    val editMode = MutableStateFlow(false)
    val editModeState: StateFlow<Boolean>

    var listName: String

    init {
        // Construction throws if there is no session or no current account.
        account = ottService.session!!.currentAccount()!!
        editModeState = editMode.asStateFlow()
        listName = account.name
    }
}
