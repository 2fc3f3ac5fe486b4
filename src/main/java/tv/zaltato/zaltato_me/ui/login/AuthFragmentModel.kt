/*
 * Loads the user's profiles for the base_player and kinopoisk modules once, when the view model is
 * created, and publishes them as account rows for the login screen.
 */
package tv.zaltato.zaltato_me.ui.login

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import user.User

@HiltViewModel
class AuthFragmentModel @Inject constructor(
    private val user: User
) : ViewModel() {
    /**
     * null means the load has not finished, which observers tell apart from an empty list of
     * accounts.
     */
    private val _uiState = MutableStateFlow<List<AccountUi>?>(null)
    val uiState = _uiState.asStateFlow()

    private val _error = MutableStateFlow<Throwable?>(null)
    val error = _error.asStateFlow()

    init {
        viewModelScope.launch {
            val profiles = user.allProfiles().allByModules("base_player", "kinopoisk")
            // Profiles with no profile info or an empty nick are dropped, so the list may be empty
            // even when profiles exist.
            _uiState.value = profiles.mapNotNull {
                val profileInfo = it.profileInfo ?: return@mapNotNull null
                if (profileInfo.nick.isEmpty()) return@mapNotNull null
                AccountUi(it.info.tempId, profileInfo.nick, profileInfo.default, profileInfo.avatar)
            }
        }
    }
}
