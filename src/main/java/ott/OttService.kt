package ott

import java.util.function.Supplier
import tv.zaltato.android.data.Channel
import tv.zaltato.android.data.Data

/** The Hilt generation's OTT data service, handing on to the main version's data (Data). */
class OttService {
    /** The channels being played: the active channel, or none. */
    val channels = Supplier<List<Channel>> { listOfNotNull(Data.getInstance().activeChannel) }
}
