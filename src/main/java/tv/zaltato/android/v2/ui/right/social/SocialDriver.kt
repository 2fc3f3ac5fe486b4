/*
 * Fetches the account's achievements with one SDK request for two methods, sorts the results into
 * reached and locked lists, and hands them to two fixed row drivers. The constructor sets the form
 * and poster, then queues getData through AppSingleton.addThread under the name "Achieves". The
 * callback parses the progressive list (message 1) before the plain list (message 0); the rows
 * receive data only through the main-looper post at the end of onSuccess. The nested Achieve type
 * carries each entry's localized texts, rewards and display fields.
 */
package tv.zaltato.android.v2.ui.right.social

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.ViewGroup

import org.json.JSONArray

import me.zaltato.android.ZaltatoMeSdk
import me.zaltato.android.classes.ZaltatoMeCallbackSimple
import me.zaltato.android.classes.ZaltatoMeMethod

import tv.zaltato.android.AppSingleton
import tv.zaltato.android.data.Auth
import tv.zaltato.android.v2.ui.right.RightData
import tv.zaltato.android.v2.ui.right.RightDriver
import tv.zaltato.android.v2.ui.right.RightRowDriver

class SocialDriver(contex: Context) : RightDriver(contex), RightData.Observer {
    /**
     * Gets every progressive achievement, whatever its category, plus the plain ones whose
     * category is not "bill"; mSecondRow gets only plain "bill" achievements.
     */
    private val mFirstRow = AchievesRowDriver()
    private val mSecondRow = AchievesRowDriver()

    init {
        form = SocialForm(contex)
        // form was assigned on the line above, so this non-null assertion cannot fail.
        form!!.setPoster(SocialPoster(contex))
        AppSingleton.addThread("Achieves") {
            this@SocialDriver.getData()
        }
    }

    /**
     * Only indices 0 and 1 produce rows, always the same two driver instances, which are
     * re-created on the given parent each time; any other index returns null.
     */
    override fun createRow(index: Int, parent: ViewGroup, dividerX: Int): RightRowDriver? {
        if (index == 0) {
            mFirstRow.create(parent, dividerX)
            return mFirstRow
        }
        if (index == 1) {
            mSecondRow.create(parent, dividerX)
            return mSecondRow
        }
        return null
    }

    private fun getData() {
        // onSuccess reads messages by position, so the order of this array decides which entry is
        // the plain list (0) and which the progressive list (1); cancel and error are ignored,
        // leaving the rows as they were.
        ZaltatoMeSdk.getInstance(AppSingleton.getAppContext()).cabinetTvMethods(Auth.getAccountName(), arrayOf(ZaltatoMeMethod("Achievement/AchievementViewer", "getAchievementList", null), ZaltatoMeMethod("Achievement/AchievementViewer", "getProgressiveAchievementList", null)), object : ZaltatoMeCallbackSimple() {
            override fun onCancel(s: String?) {}
            override fun onError(s: String?) {}
            override fun onSuccess(messages: Array<String>?) {

                val firstLevel = ArrayList<Achieve>()
                val secondLevel = ArrayList<Achieve>()
                val firstLevelLocked = ArrayList<Achieve>()
                val secondLevelLocked = ArrayList<Achieve>()
                val progressiveList: JSONArray
                try {
                    // If the progressive list cannot be parsed, the callback returns before the
                    // plain list is read and neither row is updated.
                    progressiveList = JSONArray(messages?.get(1))
                } catch (err: Exception) {
                    err.printStackTrace()
                    return
                }

                for (i in 0 until progressiveList.length()) {
                    // Each progressive item is parsed in its own try, so a malformed item or a
                    // missing language key drops only that item.
                    try {
                        val item = progressiveList.getJSONObject(i)
                        val levels = item.getJSONArray("levels")
                        // Count leading levels that are already reached
                        var level = 0
                        // The scan stops at the first level whose "reached" is null; with levels
                        // reached [set, null, set], level ends at 1 and levels[0] is shown.
                        while (level < levels.length() && !levels.getJSONObject(level).isNull("reached")) {
                            level++
                        }
                        if (level == 0) {
                            //Not reached yet. Show first level

                            val code = "${item.getString("code")}/${item.getInt("number")}"
                            val titles = HashMap<String, String>()
                            val title = item.getJSONObject("title")
                            // The JSON key "ua" is stored under "uk", the key getTitle and
                            // getDescription look up through AppSingleton.getLang().
                            titles["ru"] = title.getString("ru")
                            titles["uk"] = title.getString("ua")
                            titles["en"] = title.getString("en")
                            val descriptions = HashMap<String, String>()
                            val description = item.getJSONObject("description")
                            descriptions["ru"] = description.getString("ru")
                            descriptions["uk"] = description.getString("ua")
                            descriptions["en"] = description.getString("en")
                            val type = item.getString("category")
                            // A locked progressive entry uses the item-level title and
                            // description, zero money and bonus, and the item's own "number" in
                            // its code.
                            val achieve = Achieve(code, titles, descriptions, 0, 0, type)
                            achieve.color = item.getInt("color")
                            achieve.level = 0
                            firstLevelLocked.add(achieve)
                        } else {
                            //Show reached level
                            val curr = levels.getJSONObject(level - 1)

                            // The reward shown is the one of the last consecutively reached level,
                            // not of the whole item.
                            val amount = curr.getJSONObject("reward_amount")

                            val number = curr.getInt("number")
                            // An item with code "X" whose shown level has number 3 gets the code
                            // "X/3".
                            val code = "${item.getString("code")}/$number"
                            val titles = HashMap<String, String>()
                            val title = curr.getJSONObject("title")
                            titles["ru"] = title.getString("ru")
                            titles["uk"] = title.getString("ua")
                            titles["en"] = title.getString("en")
                            val descriptions = HashMap<String, String>()
                            val description = curr.getJSONObject("description")
                            descriptions["ru"] = description.getString("ru")
                            descriptions["uk"] = description.getString("ua")
                            descriptions["en"] = description.getString("en")
                            val type = item.getString("category")
                            val money = amount.getInt("money")
                            val bonus = amount.getInt("bonus")
                            val achieve = Achieve(code, titles, descriptions, money, bonus, type)
                            achieve.level = number
                            achieve.color = item.getInt("color")
                            // Only reached entries get a nonzero reached value; locked ones keep
                            // the default 0.
                            achieve.reached = curr.getLong("reached")
                            firstLevel.add(achieve)
                        }
                    } catch (err: Exception) {
                        err.printStackTrace()
                    }

                }
                // Each plain item is parsed on its own, so one malformed item is skipped and the
                // rest are kept. An unparsable plain list still skips the post.
                try {
                    // Plain items carry no levels, so their level stays at the default -1.
                    val plainList = JSONArray(messages?.get(0))
                    for (i in 0 until plainList.length()) {
                        try {
                        val item = plainList.getJSONObject(i)
                        val amount = item.getJSONObject("reward_amount")
                        val code = item.getString("code")
                        val titles = HashMap<String, String>()
                        val title = item.getJSONObject("title")
                        titles["ru"] = title.getString("ru")
                        titles["uk"] = title.getString("ua")
                        titles["en"] = title.getString("en")
                        val descriptions = HashMap<String, String>()
                        val description = item.getJSONObject("description")
                        descriptions["ru"] = description.getString("ru")
                        descriptions["uk"] = description.getString("ua")
                        descriptions["en"] = description.getString("en")
                        val money = amount.getInt("money")
                        val bonus = amount.getInt("bonus")
                        val type = item.getString("category")
                        val achieve = Achieve(code, titles, descriptions, money, bonus, type)
                        // A null "reached" marks the entry locked; category "bill" routes it to
                        // the second row, any other category to the first.
                        if (item.isNull("reached")) {
                            if (achieve.type != "bill")
                                firstLevelLocked.add(achieve)
                            else
                                secondLevelLocked.add(achieve)
                        } else {
                            achieve.reached = item.getLong("reached")
                            if (achieve.type != "bill")
                                firstLevel.add(achieve)
                            else
                                secondLevel.add(achieve)
                        }
                        } catch (err: Exception) {
                            err.printStackTrace()
                        }
                    }
                    val mainLooper = Looper.getMainLooper()
                    // setData always runs on the main thread through this post, whatever thread
                    // delivered the callback.
                    Handler(mainLooper).post {
                        this@SocialDriver.mFirstRow.setData(firstLevel, firstLevelLocked)
                        this@SocialDriver.mSecondRow.setData(secondLevel, secondLevelLocked)
                    }
                } catch (err: Exception) {
                    err.printStackTrace()
                }
            }
        })
    }


    override fun finalize() {

    }

    override fun getAnalyticsName(): String {
        return "social"
    }

    /**
     * Only the constructor values take part in the generated equals and hashCode; color, reached,
     * level and corners do not.
     */
    data class Achieve(val code: String,
                       private val title: HashMap<String, String>,
                       private val description: HashMap<String, String>,
                       val money: Int,
                       val bonus: Int,
                       val type: String)

    {
        var color: Int = 0
        var reached: Long = 0
        /**
         * -1 marks plain achievements; progressive ones get 0 when locked or their level number
         * when reached.
         */
        var level: Int = -1

        /**
         * Chosen once from type at construction; an unrecognized type gives 3.
         */
        var corners = when (type) {
            "achieve" -> 8
            "status" -> 7
            "bill" -> 6
            "profile" -> 5
            else -> 3
        }

        fun getTitle(): String {
            // Falls back to an empty string when the current language has no entry, whereas
            // getDescription returns null in that case.
            return title[AppSingleton.getLang()]?:""
        }

        fun getDescription(): String? {
            return description[AppSingleton.getLang()]
        }
    }
}
