package tv.zaltato.zaltato_me.ui.wait

import androidx.lifecycle.ViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.onEach
import m9.collectInScope
import no.User

class AuthWaitModel @Inject constructor(user: User) : ViewModel() {
    /**
     * Starts collecting the user's state as soon as the model is built.
     */
    init {
        user.state.onEach { state ->
        }.collectInScope(this)
    }
}
