package recommendations

import org.json.JSONObject
import tv.zaltato.android.data.NetHelper

/**
 * The recommendation rows of a packet: the trends by format that the main SyncChannelJobService
 * also reads, one row per category with its programmes.
 */
object ChannelRegistry {
    class ProgramInfo(val id: Int, val title: String, val author: String, val description: String)

    /** A row; channelId is its TV provider channel, rowId stays -1 while it is new there. */
    class RecChannel(val name: String, val programs: List<ProgramInfo>) {
        var channelId = -1L
        var rowId = -1L
    }

    val channelMap = HashMap<String, RecChannel>()
    var posterBase = ""

    fun channels() = channelMap.values.toList()

    /** Blocking; false when the server gives no rows. */
    fun load(packet: String, lang: String): Boolean {
        val answer = NetHelper.getJSON("https://get.streamtv.example/trendsByFormat?pack=$packet&lang=$lang") ?: return false
        val json = JSONObject(answer)
        posterBase = json.optString("images")
        val rows = json.getJSONArray("list")
        for (i in 0 until rows.length()) {
            val row = rows.getJSONObject(i)
            val items = row.getJSONArray("list")
            channelMap[row.getString("name")] = RecChannel(row.getString("name"), List(items.length()) {
                val item = items.getJSONObject(it)
                ProgramInfo(item.getInt("id"), item.getString("title"), item.optString("author"), item.optString("description"))
            })
        }
        return channelMap.isNotEmpty()
    }
}
