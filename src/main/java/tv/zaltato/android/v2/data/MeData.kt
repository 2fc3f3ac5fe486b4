/*
 * Keeps the signed-in account's TV subscription data in one process-wide object and turns the
 * SDK's JSON replies into Kotlin models. Request methods send named cabinet calls for mAccount
 * through ZaltatoMeSdk and pass each reply to a callback class. The make* parsers fill the shared
 * fields. makePeriod looks packets up in mPrimaryPackets by MeId and appends any it has not seen,
 * so a "Free" period fails unless makePackets has already filled that list. MeData's own observers
 * hear profile and balance changes, and a separate InitObservable reports how init ended.
 */
package tv.zaltato.android.v2.data

import android.content.Context
import android.graphics.Color
import android.util.SparseIntArray
import java.nio.ByteBuffer
import me.zaltato.android.ZaltatoMeSdk
import me.zaltato.android.classes.ZaltatoMeMethod
import me.zaltato.android.classes.ZaltatoMeProfile
import org.json.JSONArray
import org.json.JSONObject
import tv.zaltato.android.AppSingleton
import tv.zaltato.android.v2.utils.MyObservable

object MeData : MyObservable<MeData.Observer>() {
    /**
     * Kept apart from MeData's own observers: it only carries init success or failure to observers
     * added through registerInitObserver.
     */
    internal val mInitObservable = InitObservable()
    /**
     * Account name that every SDK request here sends; init sets it.
     */
    internal var mAccount = ""
    /**
     * Shared cache of primary packets: makePackets rebuilds it, and makePeriod appends any packet
     * it cannot find here.
     */
    internal val mPrimaryPackets = ArrayList<PrimaryPacket>()
    /**
     * Reading this or any other lateinit field before its parser or callback assigns it throws
     * UninitializedPropertyAccessException.
     */
    internal lateinit var mMiniPackets: Array<MiniPacket>
    internal lateinit var mPeriodNow: Period
    internal lateinit var mPeriodNext: Period
    /**
     * Stays null unless something assigns a suspension period.
     */
    internal var mPeriodSuspend: Period? = null
    lateinit var mAdditionalServices: AdditionalServices
    internal lateinit var mProfile: ZaltatoMeProfile
    internal lateinit var mPayData: PayData
    /**
     * Starts with zero money, bonus, threshold and lack until a balance reply replaces it.
     */
    var billAccount = BillAccount(
        BillAccount.Balance(
            0,
            0
        ), 0, 0
    )
    /**
     * Set only by a "PartnerDriven" period in makePeriod; a non-null value is what isPartnerMode
     * reports.
     */
    internal var mPartner: PartnerInfo? = null

    fun init(accountName: String) {
        // The account is stored before the profile request so that this request and all later ones
        // go out for it.
        mAccount = accountName
        getProfile(MeDataInitCallback(accountName))
    }

    /**
     * Reading this before mPayData is assigned throws UninitializedPropertyAccessException.
     */
    val payData: PayData get() = mPayData

    fun getPayStates(callback: Callback, force: Boolean = false) {
        // Three purse calls go out in one batch; getUserStatus receives force as its only
        // argument, and PayStatesCallback receives this same array.
        val methods = arrayOf(
            ZaltatoMeMethod(
                "Purse/BonusManager",
                "getSubscriptionBonusSpending",
                null
            ),
            ZaltatoMeMethod(
                "Purse/IPayCardManager",
                "getUserStatus",
                arrayOf(force)
            ),
            ZaltatoMeMethod(
                "Purse/IPayAutomationManager",
                "getAutomationStatus",
                null
            )
        )
        ZaltatoMeSdk.getInstance(AppSingleton.getAppContext())
            .cabinetTvMethods(
                mAccount,
                methods,
                PayStatesCallback(
                    callback,
                    methods
                ),
                false
            )
    }

    /**
     * context is passed only to PromoCodeInfoCallback; the SDK instance itself is built from the
     * application context.
     */
    internal fun getPromoCodeInfo(context: Context, promoCode: String, callback: PromoCodeCallback) {
        ZaltatoMeSdk.getInstance(AppSingleton.getAppContext())
            .cabinetTvMethod(
                mAccount,
                "Purse/PromoGiftActivator",
                "findGiftInfo",
                arrayOf(promoCode),
                PromoCodeInfoCallback(
                    promoCode,
                    context,
                    callback
                ),
                false
            )
    }

    internal fun getPeriods(callback: Callback) {
        // Service mode and account mode are asked for in one batch; unlike getPayStates, no
        // trailing false argument is passed here.
        val methods = arrayOf(
            ZaltatoMeMethod(
                "Service/ServiceInfo",
                "getCurrentServiceMode",
                null
            ),
            ZaltatoMeMethod(
                "Account/AccountModeManager",
                "getCurrentMode",
                null
            )
        )
        ZaltatoMeSdk.getInstance(AppSingleton.getAppContext())
            .cabinetTvMethods(
                mAccount,
                methods,
                PeriodsCallback(
                    callback,
                    methods
                )
            )
    }

    /**
     * Parses one mode JSON into a Period, chosen by mode_name. An unknown mode, or a "Free" mode
     * whose packet is not cached, throws IllegalStateException, and missing keys throw
     * JSONException. For example {"mode_name":"Free","mode_details":{"primary_packet_id":"0a1b"}}
     * returns Period(packet) with every other field at its default, provided a cached packet has
     * id 0a1b.
     */
    internal fun makePeriod(mode: String): Period {
        val json = JSONObject(mode)
        when (json.getString("mode_name")) {
            "suspense" -> {
                val detailsJson = json.getJSONObject("details")
                // The raw hex String is compared with each packet's MeId through MeId.equals,
                // which decodes the string first.
                var packet = mPrimaryPackets.findPacketById(
                    detailsJson.getJSONObject("packet").getString("id")
                )
                // An unknown packet is built from the inline JSON and cached, so later lookups
                // reuse it.
                if (packet == null) {
                    packet = makePacket(detailsJson.getJSONObject("packet"))
                    mPrimaryPackets.add(packet!!)
                }
                val actual = Period.Actual(
                    detailsJson.getLong("from"),
                    detailsJson.getLong("to")
                )
                return Period(packet, actual = actual)
            }
            "Free" -> {
                // Free mode carries only the packet id, so the packet must already be in the
                // cache.
                val packet = mPrimaryPackets.findPacketById(
                    json.getJSONObject("mode_details").getString("primary_packet_id")
                ) ?: throw IllegalStateException(
                    "Not found packet (mode: ${json.getString("mode_name")}, packetID: ${json.getJSONObject(
                        "mode_details"
                    ).getString("primary_packet_id")}"
                )
                return Period(packet)
            }
            "Subscription" -> {
                val detailsJson = json.getJSONObject("mode_details")
                var packet = mPrimaryPackets.findPacketById(
                    detailsJson.getJSONObject("primary_packet").getString("id")
                )
                if (packet == null) {
                    packet = makePacket(detailsJson.getJSONObject("primary_packet"))
                    mPrimaryPackets.add(packet!!)
                }
                val miniPackets = detailsJson.getJSONArray("mini_packets")
                val additional = detailsJson.getJSONObject("additional")
                return Period(
                    packet,
                    Array(miniPackets.length()) {
                        // Mini packet ids become MeId values; Period's init then sorts this array.
                        MeId(miniPackets.getJSONObject(it).getString("id"))
                    },
                    Period.Additional(additional.getInt("additional_streams")),
                    detailsJson.getInt("days")
                )
            }
            "SubscriptionPeriod" -> {
                val modeDetailsJson = json.getJSONObject("mode_details")
                val bundleJson = modeDetailsJson.getJSONObject("bundle")
                var packet = mPrimaryPackets.findPacketById(
                    bundleJson.getJSONObject("primary_packet").getString("id")
                )
                if (packet == null) {
                    packet = makePacket(bundleJson.getJSONObject("primary_packet"))
                    mPrimaryPackets.add(packet!!)
                }
                val miniPackets = bundleJson.getJSONArray("mini_packets")
                val additional = bundleJson.getJSONObject("additional")
                val actual = Period.Actual(
                    modeDetailsJson.getLong("started"),
                    modeDetailsJson.getLong("actual_to")
                )
                // A nested suspension is rewrapped as a "suspense" mode object and parsed by the
                // recursive call, which reads its packet, from and to.
                var suspend: Period? = null
                if (!modeDetailsJson.isNull("suspense")) {
                    val suspendJson = JSONObject()
                    suspendJson.put("mode_name", "suspense")
                    suspendJson.put("details", modeDetailsJson.getJSONObject("suspense"))
                    suspend = makePeriod(suspendJson.toString())
                }
                return Period(
                    packet,
                    Array(miniPackets.length()) {
                        MeId(miniPackets.getJSONObject(it).getString("id"))
                    },
                    Period.Additional(additional.getInt("additional_streams")),
                    bundleJson.getInt("days"),
                    actual,
                    suspend
                )
            }
            "PartnerPeriod" -> {
                val modeDetailsJson = json.getJSONObject("mode_details")
                val bundleJson = modeDetailsJson.getJSONObject("bundle")
                var packet = mPrimaryPackets.findPacketById(
                    bundleJson.getJSONObject("partner_packet").getString("id")
                )
                if (packet == null) {
                    packet = makePacket(bundleJson.getJSONObject("partner_packet"))
                    mPrimaryPackets.add(packet!!)
                }
                // Partner packets get no mini packets, and additional and daysLen stay at their
                // defaults.
                return Period(
                    packet, arrayOf(),
                    actual = Period.Actual(
                        modeDetailsJson.getLong("started"),
                        modeDetailsJson.getLong("actual_to")
                    )
                )
            }
            "PartnerDriven" -> {
                val modeDetailsJson = json.getJSONObject("mode_details")
                val partnerJson = modeDetailsJson.getJSONObject("partner_info")
                val names = HashMap<String, String>()
                names["ru"] = partnerJson.getString("name_ru")
                names["uk"] = partnerJson.getString("name_ua")
                names["en"] = partnerJson.getString("name_ua")
                // Side effect: records partner branding in mPartner. A missing or null color gives
                // white, and unlike channel colors it is read as an int, not as a hex string.
                mPartner = PartnerInfo(
                    names,
                    partnerJson.getString("site_url"),
                    partnerJson.getString("cabinet_url"),
                    partnerJson.getString("logo_url"),
                    partnerJson.getString("code"),
                    if (partnerJson.isNull("color")) Color.WHITE else partnerJson.getInt("color")
                )
                val bundleJson = modeDetailsJson.getJSONObject("partner_bundle")
                var packet = mPrimaryPackets.findPacketById(
                    bundleJson.getJSONObject("partner_packet").getString("id")
                )
                if (packet == null) {
                    packet = makePacket(bundleJson.getJSONObject("partner_packet"))
                    mPrimaryPackets.add(packet!!)
                }
                // No dates here, so actual from and to stay -1.
                return Period(packet, arrayOf())
            }
            else -> {
                throw IllegalStateException("Unknown mode ${json.getString("mode_name")}")
            }
        }
    }

    /**
     * All three sections share the price_list shape, but each names its cap differently:
     * max_streams, minutes, days.
     */
    internal fun makeAdditionalServices(result: String) {
        val json = JSONObject(result)
        val streamsJson = json.getJSONObject("additional_stream")
        val streams = makeAdditionalService(
            streamsJson,
            "max_streams"
        )
        val streamJson = json.getJSONObject("extended_time_shift")
        val timeShift = makeAdditionalService(
            streamJson,
            "minutes"
        )
        val catchUpJson = json.getJSONObject("extended_catch_up")
        val catchUp = makeAdditionalService(
            catchUpJson,
            "days"
        )
        mAdditionalServices =
            AdditionalServices(
                streams,
                timeShift,
                catchUp
            )
    }

    /**
     * Builds one service from the cap read under maxName and a days-to-price map. If two entries
     * share the same days, the later price wins, because SparseIntArray.put replaces.
     */
    private fun makeAdditionalService(
        json: JSONObject,
        maxName: String
    ): AdditionalServices.AdditionalService {
        val priceList = json.getJSONArray("price_list")
        val max = json.getInt(maxName)
        val prices = SparseIntArray()
        for (i in 0 until priceList.length()) {
            val array = priceList.getJSONObject(i)
            prices.put(
                array.getInt("days"),
                array.getInt("price")
            )
        }
        return AdditionalServices.AdditionalService(
            max,
            prices
        )
    }

    internal fun makeMiniPackets(result: String) {
        val json = JSONArray(result)
        // Replaces the whole mMiniPackets array, keeping JSON order.
        this.mMiniPackets = Array(
            json.length()
        ) {
            val packetJson = json.getJSONObject(it)
            val channelSetJson = packetJson.getJSONObject("channel_set")
            val priceList = packetJson.getJSONArray("price_list")
            val id = MeId(packetJson.getString("id"))
            val names = HashMap<String, String>()
            val nameJson = channelSetJson.getJSONObject("name")
            // The JSON key "ua" is stored under "uk"; ChannelKit.getName returns "" for a language
            // with no entry.
            names["ru"] = nameJson.getString("ru")
            names["uk"] = nameJson.getString("ua")
            names["en"] = nameJson.getString("en")
            val code = channelSetJson.getString("code")
            val sdCount = channelSetJson.getInt("channels_count")
            val hdCount = channelSetJson.getInt("hd_count")
            val desc =
                if (channelSetJson.isNull("description")) {
                    null
                } else {
                    val map = HashMap<String, String>()
                    val descriptionJson = channelSetJson.getJSONObject("description")
                    map["ru"] = descriptionJson.getString("ru")
                    map["uk"] = descriptionJson.getString("ua")
                    map["en"] = descriptionJson.getString("en")
                    map
                }
            val imageUrl =
                if (channelSetJson.isNull("image_url")) {
                    null
                } else {
                    channelSetJson.getString("image_url")
                }
            // Colors arrive as hex without '#': "ff0000" becomes "#ff0000" and parses to opaque
            // red 0xFFFF0000. A null or unparsable value gives 0.
            val color =
                if (channelSetJson.isNull("color")) {
                    0
                } else {
                    try {
                        Color.parseColor("#${channelSetJson.getString("color")}")
                    } catch (e: Exception) {
                        0
                    }
                }
            val channelKit =
                ChannelKit(
                    names,
                    code,
                    sdCount,
                    hdCount,
                    desc,
                    imageUrl,
                    color
                )
            val prices = SparseIntArray()
            for (i in 0 until priceList.length()) {
                val arr = priceList.getJSONObject(i)
                prices.put(
                    arr.getInt("days"),
                    arr.getInt("price")
                )
            }
            MiniPacket(
                id,
                channelKit,
                prices
            )
        }
    }

    internal fun makePackets(result: String) {
        val json = JSONArray(result)
        // Clearing first drops any packets makePeriod appended earlier; the list then holds
        // exactly this reply's packets, in order.
        mPrimaryPackets.clear()
        for (i in 0 until json.length()) {
            val packetJson = json.getJSONObject(i)
            mPrimaryPackets.add(makePacket(packetJson))
        }
    }

    /**
     * Shared by makePackets and by makePeriod's cache-miss branches, so both build packets the
     * same way.
     */
    private fun makePacket(packetJson: JSONObject): PrimaryPacket {
        val packetKitJson = packetJson.getJSONObject("packet_kit")
        val channelSetJson = packetKitJson.getJSONObject("channel_set")
        val names = HashMap<String, String>()
        val nameJson = channelSetJson.getJSONObject("name")
        names["ru"] = nameJson.getString("ru")
        names["uk"] = nameJson.getString("ua")
        names["en"] = nameJson.getString("en")
        val code = channelSetJson.getString("code")
        val sdCount = channelSetJson.getInt("channels_count")
        val hdCount = channelSetJson.getInt("hd_count")
        val desc =
            if (channelSetJson.isNull("description")) {
                null
            } else {
                val map = HashMap<String, String>()
                val descriptionJson = channelSetJson.getJSONObject("description")
                map["ru"] = descriptionJson.getString("ru")
                map["uk"] = descriptionJson.getString("ua")
                map["en"] = descriptionJson.getString("en")
                map
            }
        val imageUrl =
            if (channelSetJson.isNull("image_url")) {
                null
            } else {
                channelSetJson.getString("image_url")
            }
        val color =
            if (channelSetJson.isNull("color")) {
                0
            } else {
                try {
                    Color.parseColor("#${channelSetJson.getString("color")}")
                } catch (e: Exception) {
                    0
                }
            }
        val channelKit =
            ChannelKit(
                names,
                code,
                sdCount,
                hdCount,
                desc,
                imageUrl,
                color
            )
        // Per-packet limits that come with the packet, distinct from the purchasable
        // MeData.AdditionalServices.
        val additionalServices =
            PrimaryPacket.AdditionalServices(
                packetKitJson.getInt("streams"),
                packetKitJson.getInt("time_shift_minutes"),
                packetKitJson.getInt("catch_up_days")
            )
        // isNull is also true for a missing key, so an absent list becomes an empty array and the
        // loops below run zero times.
        val miniFiltersJson =
            if (packetJson.isNull("mini_filter")) {
                JSONArray()
            } else {
                packetJson.getJSONArray("mini_filter")
            }
        val priceList =
            if (packetJson.isNull("price_list")) {
                JSONArray()
            } else {
                packetJson.getJSONArray("price_list")
            }
        val marketing =
            if (packetJson.isNull("marketing_properties")) {
                null
            } else {
                packetJson.getJSONObject("marketing_properties")
            }
        val id = MeId(packetJson.getString("id"))
        val prices = SparseIntArray()
        for (i in 0 until priceList.length()) {
            val arr = priceList.getJSONObject(i)
            prices.put(
                arr.getInt("days"),
                arr.getInt("price")
            )
        }
        return PrimaryPacket(
            id,
            channelKit,
            prices,
            additionalServices,
            Array(miniFiltersJson.length()) {
                MeId(miniFiltersJson.getString(it))
            },
            if (marketing == null) {
                PrimaryPacket.Marketing()
            } else {
                val level = marketing.getInt("level")
                val marketingColor =
                    if (marketing.isNull("color")) {
                        0
                    } else {
                        try {
                            Color.parseColor("#${marketing.getString("color")}")
                        } catch (e: Exception) {
                            0
                        }
                    }
                PrimaryPacket.Marketing(
                    level,
                    marketingColor
                )
            }
        )
    }

    fun getProfile(callback: Callback) {
        ZaltatoMeSdk.getInstance(AppSingleton.getAppContext()).getProfile(mAccount, ProfileCallback(callback))
    }

    fun getBalance(callback: Callback?) {
        // callback may be null; it is handed to BalanceCallback as is.
        ZaltatoMeSdk.getInstance(AppSingleton.getAppContext()).cabinetTvMethod(mAccount, "Purse/PurseViewer", "getPurseStatus", null, BalanceCallback(callback))
    }

    fun registerInitObserver(observer: InitObserver) {
        mInitObservable.registerObserver(observer)
    }

    fun meProfile(): ZaltatoMeProfile {
        // Throws UninitializedPropertyAccessException if no profile has been stored yet.
        return mProfile
    }

    /**
     * Matches only elements that are MiniPacket, PrimaryPacket included, whose MeId equals id.
     * Through MeId.equals, id may be a MeId, a hex String or a ByteArray. Returns the first match,
     * or null for an empty list or when nothing matches.
     */
    fun <T> ArrayList<T>.findPacketById(id: Any): T? {
        if (isNotEmpty()) {
            for (packet in this) {
                if (packet is MiniPacket
                    && packet.id == id
                ) {
                    return packet
                }
            }
        }
        return null
    }

    fun isPartnerMode(): Boolean {
        return mPartner != null
    }

    val isPartnerMode: Boolean @JvmName("isPartnerModeValue") get() = mPartner != null

    fun getPartnerInfo(): PartnerInfo? {
        return mPartner
    }

    fun clear() {
        // Only unregisters observers; the cached account, packets, periods and partner keep their
        // values.
        unregisterAll()
    }

    /**
     * Open so that PrimaryPacket can override all three properties.
     */
    open class MiniPacket(
        open val id: MeId,
        open val channelKit: ChannelKit,
        open val price: SparseIntArray
    )

    /**
     * Stores the id as bytes decoded from hex, so ids compare by content and not by string text.
     */
    class MeId constructor(hexString: String = "") : Comparable<MeId> {
        private val id = hexStringToByteArray(hexString)
        override fun compareTo(other: MeId): Int {
            // Longer ids order after shorter ones whatever their content. Equal lengths compare
            // byte by byte as signed values, so byte 80 (-128) sorts before 7f (127).
            if (id.size == other.id.size) {
                for (i in id.indices) {
                    if (id[i] != other.id[i]) {
                        return if (id[i] >= other.id[i]) 1 else -1
                    }
                }
                return 0
            } else return if (id.size >= other.id.size) 1 else -1
        }

        /**
         * Each pair of characters becomes one byte: "0aff" gives [0x0a, -1], because toByte wraps
         * 255. An odd trailing character is ignored since len / 2 rounds down, and non-hex
         * characters throw NumberFormatException.
         */
        private fun hexStringToByteArray(s: String): ByteArray {
            val len = s.length
            if (len == 0) {
                return ByteArray(0)
            }
            val data = ByteArray(len / 2)
            for (i in data.indices) {
                data[i] = s.substring(2 * i, 2 * i + 2).toInt(radix = 16).toByte()
            }
            return data
        }

        override
        fun toString(): String {
            // %02x prints a negative Byte as its unsigned value, so the text round-trips: bytes
            // [0x0a, -1] print as "0aff".
            return id.joinToString("") { "%02x".format(it) }
        }

        override
        /**
         * Equal to another MeId, a ByteArray or a hex String holding the same bytes. A String is
         * decoded first, so case does not matter: "0AFF" equals the id 0aff.
         */
        fun equals(other: Any?): Boolean {
            return when (other) {
                is MeId -> {
                    return id.contentEquals(other.id)
                }
                is ByteArray -> {
                    return id.contentEquals(other)
                }
                is String -> {
                    return id.contentEquals(hexStringToByteArray(other))
                }
                else -> false
            }
        }

        override
        fun hashCode(): Int {
            // Hashes the byte content, so two MeId values from the same hex land in the same hash
            // bucket.
            return id.contentHashCode()
        }

        fun toLong(): Long {
            // Reads the first 8 bytes as big-endian; an id shorter than 8 bytes throws
            // BufferUnderflowException.
            return ByteBuffer.wrap(id).long
        }
    }

    /**
     * daysLen -1 and Actual with -1 values mark data the mode did not supply; suspendPeriod is set
     * only by "SubscriptionPeriod".
     */
    data class Period(
        val primaryPacket: PrimaryPacket,
        val miniPackets: Array<MeId> = arrayOf(),
        val additional: Additional = Additional(),
        val daysLen: Int = -1,
        val actual: Actual = Actual(),
        val suspendPeriod: Period? = null
    ) {
        init {
            // Sorts the passed-in array in place using MeId.compareTo, so the caller's array is
            // reordered too.
            miniPackets.sort()
        }

        data class Additional(val streams: Int = 0)

        data class Actual(val from: Long = -1, val to: Long = -1)
    }

    data class ChannelKit(
        private val name: HashMap<String, String>,
        val code: String,
        val sdCount: Int,
        val hdCount: Int,
        private val description: HashMap<String, String>?,
        val imageUrl: String?,
        val color: Int
    ) {
        fun getName(): String {
            // Looks up the current app language and falls back to "" when there is no entry for
            // it.
            return name[AppSingleton.getLang()] ?: ""
        }

        fun getDescription(): String? {
            // Null when the packet had no description or the language has no entry.
            return description?.get(AppSingleton.getLang())
        }
    }

    data class PrimaryPacket(
        override val id: MeId,
        override val channelKit: ChannelKit,
        override val price: SparseIntArray,
        val additionalServices: AdditionalServices,
        val miniFilter: Array<MeId>,
        val marketing: Marketing
    ) : MiniPacket(
        id,
        channelKit,
        price
    ) {

        data class AdditionalServices(
            val streams: Int,
            val timeShiftMinutes: Int,
            val catchUpDays: Int
        )

        data class Marketing(val level: Int = -1, val color: Int = 0)
    }

    data class AdditionalServices(
        val streams: AdditionalService,
        val timeShift: AdditionalService,
        val catchUp: AdditionalService
    ) {

        data class AdditionalService(val max: Int, val price: SparseIntArray)
    }

    /**
     * threshold, moneyLack and the balance fields are var, so holders of this instance see
     * in-place updates.
     */
    data class BillAccount(val balance: Balance, var threshold: Int, var moneyLack: Int) {

        data class Balance(var money: Int, var bonus: Int)
    }

    data class PartnerInfo(
        private val name: HashMap<String, String>,
        val site: String,
        val cabinet: String,
        val logo: String,
        val code: String,
        val color: Int
    ) {
        fun getName(): String {
            return name[AppSingleton.getLang()] ?: ""
        }
    }

    data class PayData(
        var bonusPay: Boolean,
        var iPayStatus: String,
        val autoPay: AutoPay
    ) {
        /**
         * Declared in the body, so cards is left out of equals, hashCode, toString and copy.
         */
        var cards: Array<IPayCard>? = null

        data class IPayCard(val cardAlias: String, val mask: String, val bank: BankInfo?)

        data class BankInfo(val bankId: Int, private val name: HashMap<String, String>) {
            fun getName(): String {
                return name[AppSingleton.getLang()] ?: ""
            }
        }

        data class AutoPay(val available: Boolean, var auto: Boolean, var card: String)
    }

    interface Callback {
        /**
         * Implementers must supply success() and error; success(message) is an optional no-op.
         */
        fun success()
        fun success(message: String) {}
        fun error(message: String?)
    }

    interface InitObserver {
        fun onMeInitSuccess() {}
        fun onMeInitError(message: String?) {}
    }

    interface PromoCodeCallback {
        /**
         * Default no-op, so only error must be implemented.
         */
        fun success(money: Int, bonus: Int) {}
        fun error(message: String?)
    }

    interface Observer {
        fun onMeProfileChanged(profile: ZaltatoMeProfile) {}
        fun onBillAccountChange(bAccount: BillAccount) {}
    }

    internal class InitObservable : MyObservable<InitObserver>() {
        /**
         * The loop runs inside the block passed to notifyObserver, and each registered init
         * observer is called once per notification.
         */
        fun notifySuccess() {
            notifyObserver {
                for (o in mObservers) {
                    o.onMeInitSuccess()
                }
            }
        }

        fun notifyError(message: String?) {
            notifyObserver {
                for (o in mObservers) {
                    o.onMeInitError(message)
                }
            }
        }
    }
}
