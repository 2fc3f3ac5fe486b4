package ott

import account.Account
import java.util.function.Supplier
import tv.zaltato.android.data.Auth
import tv.zaltato.android.data.Channel
import tv.zaltato.android.data.Data

/** The Hilt generation's OTT data service, handing on to the main version's data (Data). */
class OttService {
    /** The channels being played: the active channel, or none. */
    val channels = Supplier<List<Channel>> { listOfNotNull(Data.getInstance().activeChannel) }

    /** The signed-in session, or null before sign-in. */
    val session: Session? get() = Auth.getAccountName()?.let { Session(it) }

    /** A sign-in session: its account is the one Auth signed in. */
    class Session(private val accountName: String) {
        fun currentAccount(): Account? = Account(accountName)
    }
}
