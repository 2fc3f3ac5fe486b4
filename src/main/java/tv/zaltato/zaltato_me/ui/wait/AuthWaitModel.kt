/*
 * Keeps a collector on the user's state flow running in viewModelScope from construction until the
 * view model is cleared.
 */
package tv.zaltato.zaltato_me.ui.wait

import androidx.lifecycle.ViewModel
import javax.inject.Inject
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import user.User

class AuthWaitModel @Inject constructor(user: User) : ViewModel() {
    init {
        user.state.onEach { state ->
        }.launchIn(viewModelScope)
    }
}
