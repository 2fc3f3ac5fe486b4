package ott

import account.Account
import java.util.function.Supplier
import kotlinx.coroutines.flow.MutableStateFlow
import np.ChannelEntry
import tv.zaltato.android.data.Auth
import tv.zaltato.android.data.Channel
import tv.zaltato.android.data.Data

/** The Hilt generation's OTT data service, handing on to the main version's data (Data). */
class OttService {
    /** The channels being played: the active channel, or none. */
    val channels = Supplier<List<Channel>> { listOfNotNull(Data.getInstance().activeChannel) }

    /** Whether the remote's channel keys switch channels. */
    var channelSwitchingEnabled = true

    /** Whether the activity is on screen. */
    var isActivityVisible = false

    /** What the UI may do; [UiControl.None] closes the activity. */
    val uiControl = MutableStateFlow<UiControl>(UiControl.Full)

    /** The current list's channels, in the list's order. */
    fun channelList(): List<ChannelEntry> = Data.getInstance().let { data ->
        (0 until data.channelsCount).mapNotNull { data.getChannelByPosition(it)?.let(::ChannelEntry) }
    }

    fun currentChannelId(): Int = Data.getInstance().activeChannelId

    /** Makes the channel [id] of the current list the active one. */
    fun switchChannel(id: Int) {
        val position = channelList().indexOfFirst { it.channel.id == id }
        if (position >= 0) Data.getInstance().setActiveChannelPosition(position)
    }

    sealed class UiControl {
        object Full : UiControl()
        object None : UiControl()
    }

    /** The signed-in session, or null before sign-in. */
    val session: Session? get() = Auth.getAccountName()?.let { Session(it) }

    /** A sign-in session: its account is the one Auth signed in. */
    class Session(private val accountName: String) {
        fun currentAccount(): Account? = Account(accountName)
    }
}
