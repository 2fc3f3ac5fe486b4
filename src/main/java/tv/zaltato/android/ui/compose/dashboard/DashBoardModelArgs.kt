/*
 * Holds the message channel that a dashboard model is constructed with.
 */
package tv.zaltato.android.ui.compose.dashboard

import androidx.annotation.Keep
import kotlinx.coroutines.channels.Channel

@Keep
data class DashBoardModelArgs(
    val message: Channel<String>
)
