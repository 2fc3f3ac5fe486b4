package ott

import account.Account
import java.util.function.Supplier
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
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

    private val mutableState = MutableStateFlow(OttState.of(Data.getInstance().state))

    /** The main data's state: [OttState.READY] once its channel list is made. */
    val state: StateFlow<OttState> = mutableState.asStateFlow()

    init {
        Data.getInstance().registerInitObserver(object : Data.DataInitObserver {
            override fun onChangeDataState(state: Int) {
                mutableState.value = OttState.of(state)
            }

            override fun onInitProgress(value: Int, max: Int) {}
        })
    }

    /** The current list's channels, in the list's order. */
    fun channelList(): List<ListEntry> = Data.getInstance().let { data ->
        (0 until data.channelsCount).mapNotNull { data.getChannelByPosition(it)?.let(::ListEntry) }
    }

    /** A place in the channel list: its channel. */
    class ListEntry(val channel: ChannelEntry)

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

/** The OTT data's states: loading until the channel list is made, then ready (an error goes back to loading). */
enum class OttState {
    LOADING, READY;

    companion object {
        fun of(dataState: Int) = if (dataState == Data.STATE_COMPLETE) READY else LOADING
    }
}
