package di

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import javax.inject.Inject
import user.User

/** Makes the sign-in screens' view models, handing them the user (what Hilt's factory injects). */
class ViewModelFactory @Inject constructor(private val user: User) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T = modelClass.getConstructor(User::class.java).newInstance(user)
}
