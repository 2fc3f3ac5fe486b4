package tv.zaltato.ui

import android.content.Context
import androidx.lifecycle.ViewModel

/**
 * Holds no fields, so clearing has nothing to release.
 */
class MainViewModel(context: Context) : ViewModel() {

    override fun onCleared() {
    }
}
