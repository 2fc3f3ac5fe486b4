/*
 * Keeps a shared cache of vote campaigns and of the answer items for the selected vote, both
 * loaded over HTTP from a vote service, and tells registered observers when either changes. Each
 * network method, when called on the main thread, queues itself on a background thread through
 * AppSingleton.addThread and returns at once, so callers get results only through observer
 * callbacks. Setting selectedVote clears the cached items and starts a fetch for that code. The
 * getters return copies taken under the matching lock.
 */
package tv.zaltato.android.v2.data

import android.os.Looper
import android.util.Log

import okhttp3.Request

import org.json.JSONArray
import org.json.JSONObject

import tv.zaltato.android.AppSingleton
import tv.zaltato.android.data.Auth
import tv.zaltato.android.data.NetHelper
import tv.zaltato.android.v2.utils.MyObservable

object Votes : MyObservable<Votes.Observer>() {

  /**
   * Used to filter getVotes and sent as channel_id with each push.
   */
  var mCurrentChannelId: Int = 0
  var selectedVote: String? = null
    set(value) {
      field = value
      // Clearing the items fires onVoteItemsChanged, so observers see an empty list until the
      // fetch for the new code finishes.
      synchronized(mVoteItemsSync) {
        mVoteItems = null
      }
      value?.let {
        getVoteItems(value)
      }
    }
  private var mVoteItems: Array<VoteItem>? = null
    set(value) {
      field = value
      notifyObserver { for (a in mObservers) a.onVoteItemsChanged() }
    }
  private var mVotes: Array<Vote>? = null
    set(value) {
      field = value
      notifyObserver { for (a in mObservers) a.onVotesUpdated() }
    }
  private val mVotesSync = Object()
  private val mVoteItemsSync = Object()

  fun isAvailable(): Boolean {
    return mVotes != null
  }

  fun getVoteItems(code: String) {
    // Network I/O must not run on the main thread, so the same call is re-run on a worker thread
    // and this invocation ends.
    if (Looper.getMainLooper() == Looper.myLooper()) {
      AppSingleton.addThread("Get Vote Items $code") {
        getVoteItems(code)
      }
      return
    }
    try {
      val listJson = NetHelper.getJSON("https://vote-service.example/api/vote/items?lang=${AppSingleton.getLang()}&code=$code&key=${Auth.getOttKey()}")
      val jSonArray= JSONObject(listJson).getJSONArray("list")
      val votesList = ArrayList<VoteItem>()
      var sum = 0
      for (i in 0 until jSonArray.length()) {
        val item = jSonArray.getJSONObject(i)
        val votes = item.getInt("value")
        votesList.add(VoteItem(item.getInt("id"), item.getString("title"), item.getString("text"), item.getBoolean("vote"), votes))
        sum += votes
      }
      // Percentages are computed relative to the total number of votes
      val onePercent = sum.toFloat() / 100
      // With a sum of 0, onePercent stays 0 and getValueInPercents returns 0 instead of dividing
      // by zero; with values 30 and 10, onePercent is 0.4 and the first item shows 75.
      if (onePercent > 0) for (a in votesList) a.onePercent = onePercent
      val items = votesList.toTypedArray()
      // Results for a code that was deselected while the request was running are dropped, so late
      // responses cannot overwrite the current items.
      if (code == selectedVote) synchronized(mVoteItemsSync) {
          mVoteItems = items
        }
    }
    catch (e: Exception) {Log.e("V", "Exc ${e.message}")}
  }

  fun updateVotes() {
    if (Looper.getMainLooper() == Looper.myLooper()) {
      AppSingleton.addThread("Get Votes") {
        updateVotes()
      }
      return
    }
    try {
      val array = JSONArray(NetHelper.getJSON("https://vote-service.example/api/vote/list?lang=${AppSingleton.getLang()}"))
      val votesList = ArrayList<Vote>()
      for (i in 0 until array.length()) {
        val item = array.getJSONObject(i)
        votesList.add(Vote(
            item.getString("code"),
            item.getString("title"),
            item.getString("text"),
            item.getLong("start"),
            item.getLong("stop"),
            item.getInt("channel_id"),
            item.getBoolean("multi"),
            item.getBoolean("show_result")))
      }
      synchronized(mVotesSync) {
        mVotes = votesList.toTypedArray()
      }
    }
    catch (e: Exception) {Log.e("V", "Votes exc ${e.message}")}
  }
  /**
   * A channelId of 0 passes for every channel; other votes pass only when they match
   * mCurrentChannelId.
   */
  fun getVotes() : ArrayList<Vote> {
    val result = ArrayList<Vote>()
    synchronized(mVotesSync) {
      if (mVotes != null) for (a in mVotes!!) if (a.channelId == 0
          || a.channelId == mCurrentChannelId) result.add(a)
    }
    return result
  }

  fun getVoteItems() : ArrayList<VoteItem> {
    val res = ArrayList<VoteItem>()
    synchronized(mVoteItemsSync) {
      if (mVoteItems != null) for (a in mVoteItems!!) res.add(a)
    }
    return res
  }

  fun isMulti(): Boolean {
    return getCurrentVote()?.multi ?: false
  }

  /**
   * Returns null when votes have not been loaded or no vote has the selected code.
   */
  private fun getCurrentVote(): Vote? {
    if (mVotes != null) {
      synchronized(mVotesSync) {
        for (a in mVotes!!) if (a.code == selectedVote) return a
      }
    }
    return null
  }

  fun sendPush(id: String) {
    if (Looper.getMainLooper() == Looper.myLooper()) {
      AppSingleton.addThread("Send Vote Push") {
        sendPush(id)
      }
      return
    }
    val vote = getCurrentVote()
    if (vote != null) {
      AppSingleton.sendEvent("right", "vote", "send")
      try {
        val response = AppSingleton.getHttpClient().newCall(Request.Builder()
            .url("https://vote-service.example/api/vote/push?key=${Auth.getOttKey()}&code=$selectedVote&items=$id&channel_id=$mCurrentChannelId")
            .build()).execute()
        // On any other status, expire stays unchanged and no observer is notified.
        if (response.code == 200) {
          val s = response.body?.string() ?: ""
          response.close()
          val json = JSONObject(s)
          // The response gives a number of seconds, which becomes an absolute time in
          // milliseconds: 60 gives now plus 60000.
          vote.expire = System.currentTimeMillis() + json.getInt("expire") * 1000
          notifyObserver { for (a in mObservers) a.onExpireChanged() }
        } else response.close()
      }
      catch (e: Exception) {Log.e("VOTES", "Send exc: ${e.message}")}
    }
  }

  fun getExpire(): Long {
    return getCurrentVote()?.expire ?: 0
  }

  fun isShowResult(): Boolean {
    return getCurrentVote()?.showResult ?: false
  }

  /**
   * Unlike updateVotes, this always queues the fetch, even when called off the main thread.
   */
  fun reinit() {
    AppSingleton.addThread("Get Votes") {
      updateVotes()
    }
  }

  data class Vote(val code: String,
                  var title: String,
                  val text: String,
                  val start: Long,
                  val stop: Long,
                  val channelId: Int,
                  val multi: Boolean,
                  val showResult: Boolean) {
    var expire: Long = 0
  }

  data class VoteItem(val id: Int, val title: String, val text: String,
                       val initVote: Boolean, var value: Int) {

    var onePercent = 0f

    /**
     * The count changes only when the flag actually flips, so setting the same state twice adds or
     * removes just one vote.
     */
    var vote = initVote
      set(value) {
      if (field != value) {
        if (value) this.value++ else this.value--
        field = value
      }
    }

    fun getValueInPercents() = if (onePercent > 0) value / onePercent else 0f
  }

  /**
   * Every callback has an empty default body, so an observer overrides only the events it needs.
   */
  interface Observer {
    fun onVotesUpdated() {}
    fun onVoteItemsChanged() {}
    fun onExpireChanged() {}
  }
}
