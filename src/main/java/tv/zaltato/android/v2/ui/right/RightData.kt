/*
 * Keeps the state of a package order being edited: one primary packet, which mini packets are
 * selected or available, extra streams and a period length in days. From that state it works out
 * the total price, a discount percent, and whether the order matches the current or next period
 * held by MeData. Most public setters do nothing unless the value changes; on a change they
 * recompute price and match flags and tell observers through notifyObserver. It also holds an
 * in-memory LruCache of bitmaps that are loaded on background threads and handed back to queued
 * callbacks on the main thread. onMeInitSuccess seeds everything from MeData and runs both from
 * init and as MeData's init observer.
 */
package tv.zaltato.android.v2.ui.right

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import androidx.collection.LruCache
import com.caverock.androidsvg.SVG
import okhttp3.Request
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import tv.zaltato.android.AppSingleton
import tv.zaltato.android.data.Data
import tv.zaltato.android.data.NetHelper
import tv.zaltato.android.v2.data.MeData
import tv.zaltato.android.v2.utils.MyObservable
import kotlin.math.ceil

/**
 * A process-wide singleton; its first use registers it with MeData and reads MeData at once, so
 * MeData must already hold its periods and primary packets by then.
 */
object RightData : MyObservable<RightData.Observer>(), MeData.InitObserver {
    /**
     * Set by onMeInitSuccess to the current period's actual.to times 1000, or to -1 when actual.to
     * is not positive.
     */
    var time: Long = 0
        private set

    /**
     * True when days, extra streams, primary packet id and the sorted mini packet ids all match
     * MeData.mPeriodNow; observers hear only real changes.
     */
    var equalsNow: Boolean = false
        private set(equalsNow) {
            if (field != equalsNow) {
                field = equalsNow
                notifyObserver { mObservers.forEach { it.onChangeEqualsNow(equalsNow) } }
            }
        }

    var equalsNext: Boolean = false
        private set(equalsNext) {
            if (field != equalsNext) {
                field = equalsNext
                notifyObserver { mObservers.forEach { it.onChangeEqualsNext(equalsNext) } }
            }
        }

    /**
     * Setting a different non-null packet rebuilds the mini packet lists and takes days and
     * streams from whichever period (now, then next) has the same primary id. Any other packet
     * gets 0 streams, no selection and keeps the current day count.
     */
    var primaryPacket: MeData.PrimaryPacket? = null
        set(value) {
            if (field != value) {
                if (value != null) {
                    field = value
                    val list = ArrayList(MeData.mMiniPackets.toList())
                    val miniPackets: Array<MeData.MeId>?
                    val daysLen: Int
                    // The current period is tested first, so if both periods share the primary id,
                    // the current period's days, streams and mini packets are used.
                    if (MeData.mPeriodNow.primaryPacket.id == value.id) {
                        daysLen = MeData.mPeriodNow.daysLen
                        // This setter already recomputes price with the new packet but the old
                        // mini packet lists; updatePrice at the end of this setter overwrites that
                        // interim result.
                        additionalStreams = MeData.mPeriodNow.additional.streams
                        miniPackets = MeData.mPeriodNow.miniPackets
                    } else if (MeData.mPeriodNext.primaryPacket.id == value.id) {
                        daysLen = MeData.mPeriodNext.daysLen
                        additionalStreams = MeData.mPeriodNext.additional.streams
                        miniPackets = MeData.mPeriodNext.miniPackets
                    } else {
                        additionalStreams = 0
                        miniPackets = null
                        daysLen = -1
                    }
                    val packetAvailable = ArrayList<MeData.MiniPacket>()
                    val packetSelected = ArrayList<MeData.MiniPacket>()
                    // Walks MeData's mini packets backwards, so both result lists come out in
                    // reverse of its order. A packet whose id is in the period's miniPackets is
                    // selected; with no matching period (miniPackets null) every unfiltered packet
                    // is available.
                    for (i in list.size - 1 downTo 0) {
                        // mini packets listed in the primary packet's filter are not offered at all
                        val filtered = value.miniFilter.any { list[i].id == it }
                        if (!filtered) {
                            if ((miniPackets?.indexOf(list[i].id) ?: -1) < 0) {
                                packetAvailable.add(list[i])
                            } else {
                                packetSelected.add(list[i])
                            }
                        }
                    }
                    // Contents are replaced in place, so list references returned earlier by
                    // getMiniPacketAvailable or getMiniPacketSelected see the new contents.
                    synchronized(miniPacketAvailable) {
                        miniPacketAvailable.clear()
                        miniPacketAvailable.addAll(packetAvailable)
                    }
                    synchronized(miniPacketSelected) {
                        miniPacketSelected.clear()
                        miniPacketSelected.addAll(packetSelected)
                    }
                    // Observers receive the local lists built above, not the shared ones that
                    // later add or remove calls change.
                    notifyObserver {
                        mObservers.forEach {
                            it.onChangePrimaryPacket(
                                value = value,
                                miniPacketAvailable = packetAvailable,
                                miniPacketSelected = packetSelected
                            )
                        }
                    }
                    // A matching period with daysLen 30 sets periodDays to 30. An unmatched packet
                    // (daysLen -1) keeps periodDays unless it is still 0 or less, in which case
                    // the first entry of periodsValues is used, so that array must not be empty.
                    if (daysLen > 0) {
                        periodDays = daysLen
                    } else if (periodDays <= 0) {
                        periodDays = periodsValues.first()
                    }
                } else {
                    // The null path empties both lists and passes the shared, now empty, lists to
                    // observers. updatePrice returns early without a packet, so priceDiscount
                    // keeps its last value.
                    field = null
                    synchronized(miniPacketAvailable) { miniPacketAvailable.clear() }
                    synchronized(miniPacketSelected) { miniPacketSelected.clear() }
                    notifyObserver {
                        mObservers.forEach {
                            it.onChangePrimaryPacket(
                                value = value,
                                miniPacketAvailable = miniPacketAvailable,
                                miniPacketSelected = miniPacketSelected
                            )
                        }
                    }
                }
                // Runs for both branches once field holds the new value.
                updateEquals()
                updatePrice()
            }
        }

    var selectedIPayCard: String? = null
        set(value) {
            if (field != value) {
                field = value
                notifyObserver { mObservers.forEach { it.onChangeIPayCard(value) } }
            }
        }

    var selectedPosterData: Any? = null
        set(value) {
            if (field != value) {
                field = value
                notifyObserver { mObservers.forEach { it.onChangeSelectedPoster(value) } }
            }
        }

    /**
     * Negative values are ignored, so the count never drops below zero through this setter.
     */
    var additionalStreams: Int = 0
        set(additionalStreams) {
            if (field != additionalStreams && additionalStreams >= 0) {
                field = additionalStreams
                updateEquals()
                updatePrice()
            }
        }

    var periodDays: Int = 0
        set(periodDays) {
            // Price is recomputed before the match flags, and observers get the new day count
            // last, after any price or flag callbacks.
            if (periodDays != field) {
                field = periodDays
                updatePrice()
                updateEquals()
                notifyObserver { mObservers.forEach { it.onChangePeriodDays(periodDays) } }
            }
        }

    /**
     * First is the total price, second the discount percent rounded up by ceil.
     */
    var priceDiscount: Pair<Int, Int> = Pair(0, 0)
        private set(priceDiscount) {
            if (field != priceDiscount) {
                field = priceDiscount
                notifyObserver { mObservers.forEach { it.onChangePrice(priceDiscount.first, priceDiscount.second) } }
            }
        }

    /**
     * Callbacks waiting for a bitmap, keyed by cache key. The first load for a key that produces a
     * bitmap takes the whole list and calls each entry once.
     */
    private val mLoadCallbacks = HashMap<String, ArrayList<BitmapLoadCallback>>()
    private val miniPacketSelected: ArrayList<MeData.MiniPacket> = ArrayList()
    private val miniPacketAvailable: ArrayList<MeData.MiniPacket> = ArrayList()
    /**
     * Sizes are in kilobytes: a 256 MB heap gives 262144 KB, so the cache may hold 32768 KB of
     * bitmaps measured by byteCount / 1024.
     */
    private var mMemoryCache: LruCache<String, Bitmap>
    /**
     * Day counts taken from the keys of the first primary packet's price table, in its index
     * order; the first entry is the base for the discount and the fallback period.
     */
    var periodsValues: IntArray = IntArray(0)

    init {
        MeData.registerInitObserver(this)
        val maxMemory = (Runtime.getRuntime().maxMemory() / 1024).toInt()
        val cacheSize = maxMemory / 8
        mMemoryCache = object : LruCache<String, Bitmap>(cacheSize) {
            override fun sizeOf(key: String, bitmap: Bitmap): Int {
                return bitmap.byteCount / 1024
            }
        }
        // Runs last because the primaryPacket setter reads periodsValues and the mini packet
        // lists, which are ready only after the fields above are initialised.
        onMeInitSuccess()
    }

    /**
     * Transaction images are PNG, so the SVG path is turned off; the cache key gets a
     * "transaction_" prefix while callbacks receive the bare name.
     */
    fun getTransactionBitmap(
        name: String,
        callback: BitmapLoadCallback,
        w: Int,
        h: Int
    ): Bitmap? {
        return getBitmap(
            "transaction_$name",
            callback,
            w,
            h,
            "http://static.tvservice.example/tv/transfer/$name/android.png",
            name,
            false
        )
    }

    /**
     * Bank logos go through the default SVG path.
     */
    fun getBankLogoBitmap(
        name: String,
        callback: BitmapLoadCallback,
        w: Int,
        h: Int,
        url: String
    ): Bitmap? = getBitmap("bank_$name", callback, w, h, url, name)

    /**
     * The "devices"/"images" setting is a format string into which the name is substituted; the
     * cast fails if the setting is not a String.
     */
    fun getDeviceBitmap(
        name: String,
        callback: BitmapLoadCallback,
        w: Int,
        h: Int
    ): Bitmap? {
        val urlDeviceImage =
            Data.getInstance().getSetting("devices", "images") as String
        return getBitmap(
            "device_$name",
            callback,
            w,
            h,
            String.format(urlDeviceImage, name),
            name
        )
    }

    /**
     * Returns the cached bitmap at once, or null after queuing the callback and starting a load.
     * Callbacks are only called for loads, never for a cache hit.
     */
    fun getBitmap(
        name: String,
        callback: BitmapLoadCallback,
        width: Int,
        height: Int,
        url: String,
        callbackValue: String,
        isSvg: Boolean = true
    ): Bitmap? {
        var bitmap: Bitmap?
        synchronized(mMemoryCache) {
            bitmap = mMemoryCache[name]
        }
        if (bitmap == null) {
            synchronized(mLoadCallbacks) {
                var list = mLoadCallbacks[name]
                if (list == null) {
                    list = ArrayList()
                    list.add(callback)
                    mLoadCallbacks[name] = list
                } else {
                    list.add(callback)
                }
            }
            // Every miss starts its own thread, even while another load for the same key is
            // running; the first one to cache a bitmap delivers it to every callback queued so
            // far.
            AppSingleton.addThread("LoadImage $name", Runnable {
                val response: Response = AppSingleton.getHttpClient().newCall(
                    Request.Builder()
                        .url(url)
                        .build()
                ).execute()
                var loaded = false
                try {
                if (response.code == 200) {
                    val body = response.body
                    if (body != null) {
                        var bitmapL: Bitmap? = null
                        val inputStream = body.byteStream()
                        if (isSvg) {
                            val svg = SVG.getFromInputStream(inputStream)
                            if (svg != null) {
                                val p = svg.renderToPicture()
                                var bitmapWidth = width
                                var bitmapHeight = height
                                //calculate scaled hight and width
                                if (bitmapWidth > 0 || bitmapHeight > 0) {
                                    if (bitmapWidth <= 0) {
                                        bitmapWidth = (height.toFloat() / p.height * p.width).toInt()
                                    } else if (bitmapHeight <= 0) {
                                        bitmapHeight = (width.toFloat() / p.width * p.height).toInt()
                                    }
                                } else {
                                    bitmapWidth = p.width
                                    bitmapHeight = p.height
                                }
                                bitmapL = Bitmap.createBitmap(
                                    bitmapWidth,
                                    bitmapHeight,
                                    Bitmap.Config.ARGB_8888
                                )
                                val c = Canvas(bitmapL)
                                c.drawPicture(p, Rect(0, 0, bitmapWidth, bitmapHeight))
                            } else synchronized(mLoadCallbacks) {
                                mLoadCallbacks.remove(name)
                            }
                        } else bitmapL = BitmapFactory.decodeStream(inputStream)?.let {
                            var bitmapWidth = width
                            var bitmapHeight = height
                            //calculate scaled hight and width
                            if (bitmapWidth > 0 || bitmapHeight > 0) {
                                if (bitmapWidth <= 0) {
                                    bitmapWidth =
                                        (height.toFloat() / it.height * it.width).toInt()
                                } else if (bitmapHeight <= 0) {
                                    bitmapHeight = (width.toFloat() / it.width * it.height).toInt()
                                }
                            } else {
                                bitmapWidth = it.width
                                bitmapHeight = it.height
                            }
                            // Scaling uses the same size rules as the SVG branch, with filtering
                            // off.
                            Bitmap.createScaledBitmap(
                                it,
                                bitmapWidth,
                                bitmapHeight,
                                false
                            ).apply {
                                // the source itself is returned when no scaling is needed
                                if (this !== it) it.recycle()
                            }
                        }
                        inputStream.close()
                        if (bitmapL != null) {
                            loaded = true
                            val r = bitmapL
                            synchronized(mMemoryCache) { mMemoryCache.put(name, r) }
                            // Callbacks run on the main thread while mLoadCallbacks is locked;
                            // removing the list first means no callback is called twice.
                            Handler(Looper.getMainLooper()).post {
                                synchronized(mLoadCallbacks) {
                                    mLoadCallbacks.remove(name)?.forEach {
                                        it.onLoadBitmap(callbackValue, r)
                                    }
                                }
                            }
                        }
                    }
                }
                } finally {
                    response.close()
                    // On a non-200 code, a missing body or a failed decode, the queued callbacks
                    // are discarded without notice, so the next call for the key queues again and
                    // retries.
                    if (!loaded) synchronized(mLoadCallbacks) { mLoadCallbacks.remove(name) }
                }
            })
        }
        return bitmap
    }

    /**
     * Same queue-and-load scheme as getBitmap, but the cache key is the bare code with no prefix
     * and the image is not scaled.
     */
    fun getMiniPacketPoster(code: String, callback: BitmapLoadCallback): Bitmap? {
        var bitmap: Bitmap?
        synchronized(mMemoryCache) { bitmap = mMemoryCache[code] }
        if (bitmap == null) {
            synchronized(mLoadCallbacks) {
                var list = mLoadCallbacks[code]
                if (list == null) {
                    list = ArrayList()
                    list.add(callback)
                    mLoadCallbacks[code] = list
                } else {
                    list.add(callback)
                }
            }
            AppSingleton.addThread("LoadMiniPoster $code", Runnable {
                val bitmapL =
                    NetHelper.getBitmap("http://static.tvservice.example/tv/mini_packets/$code/android.png")
                if (bitmapL != null) {
                    synchronized(mMemoryCache) { mMemoryCache.put(code, bitmapL) }
                    Handler(Looper.getMainLooper()).post {
                        synchronized(mLoadCallbacks) {
                            mLoadCallbacks.remove(code)?.forEach {
                                it.onLoadBitmap(code, bitmapL)
                            }
                        }
                    }
                } else synchronized(mLoadCallbacks) { mLoadCallbacks.remove(code) }
            })
        }
        return bitmap
    }

    /**
     * Moves a packet back to the available list. Neither list is checked for membership, so
     * callers must pass a packet that is currently selected.
     */
    fun removeMiniPacket(packet: MeData.MiniPacket) {
        synchronized(miniPacketSelected) { miniPacketSelected.remove(packet) }
        synchronized(miniPacketAvailable) { miniPacketAvailable.add(packet) }
        updatePrice()
        updateEquals()
        notifyObserver { mObservers.forEach { it.onChangeMiniPackets() } }
    }

    /**
     * The reverse move; the packet should currently be in the available list.
     */
    fun addMiniPacket(packet: MeData.MiniPacket) {
        synchronized(miniPacketSelected) { miniPacketSelected.add(packet) }
        synchronized(miniPacketAvailable) { miniPacketAvailable.remove(packet) }
        updatePrice()
        updateEquals()
        notifyObserver { mObservers.forEach { it.onChangeMiniPackets() } }
    }

    /**
     * Returns the shared live list, not a copy; the lock covers only reading the reference.
     */
    fun getMiniPacketAvailable(): ArrayList<MeData.MiniPacket> =
        synchronized(miniPacketAvailable) { miniPacketAvailable }

    fun getMiniPacketSelected(): ArrayList<MeData.MiniPacket> =
        synchronized(miniPacketSelected) { miniPacketSelected }

    /**
     * Builds a JSON object with status and result. With a packet, result holds its id, the
     * selected mini packet ids as strings in list order, the extra stream count with two flags
     * fixed to false, and the day count. A failure while building, or a missing packet, gives
     * status false with a message.
     */
    @Throws(JSONException::class)
    fun getBundle(): JSONObject {
        val bundle = JSONObject()
        if (primaryPacket != null) {
            try {
                val packets = JSONObject()
                packets.put("primary_packet_id", primaryPacket!!.id.toString())
                val miniPackets = JSONArray()
                getMiniPacketSelected().forEach { miniPackets.put(it.id.toString()) }
                packets.put("mini_packets", miniPackets)
                val additional = JSONObject()
                additional.put("additional_streams", additionalStreams)
                additional.put("extended_time_shift", false)
                additional.put("extended_catch_up", false)
                packets.put("additional", additional)
                packets.put("days", periodDays)
                bundle.put("status", true)
                bundle.put("result", packets)
            } catch (e: Exception) {
                e.printStackTrace()
                bundle.put("status", false)
                bundle.put("result", "JSON Error: ${e.message}")
            }
        } else {
            bundle.put("status", false)
            bundle.put("result", "Packet null")
        }
        return bundle
    }

    /**
     * For callers that changed MeData's periods: re-checks both match flags and tells observers.
     */
    fun onPeriodsChanged() {
        updateEquals()
        notifyObserver { mObservers.forEach { it.onChangePeriodsState() } }
    }

    /**
     * Primary packet's channel kit code first, then one code per selected mini packet in list
     * order.
     */
    fun getPackCodes(): ArrayList<String> {
        val codes = ArrayList<String>()
        primaryPacket?.let { codes.add(it.channelKit.code) }
        miniPacketSelected.forEach { miniPacket -> codes.add(miniPacket.channelKit.code) }
        return codes
    }

    private fun updateEquals() {
        equalsNow = isPeriodEqual(MeData.mPeriodNow)
        equalsNext = isPeriodEqual(MeData.mPeriodNext)
    }

    /**
     * Mini ids are sorted before the comparison, so a period only matches if its miniPackets array
     * is also in ascending order: selected [5, 2] becomes [2, 5] and matches [2, 5] but not [5,
     * 2].
     */
    private fun isPeriodEqual(period: MeData.Period): Boolean {
        if (period.daysLen != periodDays) return false
        if (period.additional.streams != additionalStreams) return false
        if (period.primaryPacket.id != primaryPacket?.id) return false
        val miniIds = synchronized(miniPacketSelected) {
            miniPacketSelected.map { it.id }.toTypedArray()
        }
        miniIds.sort()
        if (!miniIds.contentEquals(period.miniPackets)) return false
        return true
    }

    /**
     * With periodsValues [30, 60], a 30-day price of 1200 (40 a day) and a 60-day price of 1800
     * (30 a day), the discount is (1 - 30 / 40) * 100 = 25. Choosing the first period always gives
     * 0.
     */
    private fun updatePrice() {
        if (primaryPacket == null) return
        val price = getPrice(periodDays)
        val pricePerDay = price.toFloat() / periodDays
        // discount in percent against the per-day price of the first period
        var discount = 0.0
        if (periodDays != periodsValues.first()) {
            val basePricePerDay = getPrice(periodsValues.first()).toFloat() / periodsValues.first()
            if (basePricePerDay > 0) {
                discount = ((1 - pricePerDay / basePricePerDay) * 100).toDouble()
            }
        }
        priceDiscount = Pair(price, ceil(discount).toInt())
    }

    /**
     * Sums the primary packet's price for these days, each selected mini packet's price, and the
     * stream price times the extra stream count; it needs a non-null primaryPacket.
     */
    fun getPrice(days: Int): Int {
        var price: Int = primaryPacket!!.price.get(days)
        miniPacketSelected.forEach { price += it.price.get(days) }
        additionalStreams.takeUnless { it <= 0 }?.apply {
            price += MeData.mAdditionalServices.streams.price.get(days) * additionalStreams
        }
        return price
    }

    /**
     * A null name reads as a cache miss.
     */
    fun getBitmapFromCache(name: String?): Bitmap? {
        return if (name == null) null else synchronized(mMemoryCache) { mMemoryCache[name] }
    }

    /**
     * Shares its key space with getBitmap's prefixed keys and getMiniPacketPoster's bare codes.
     */
    fun putBitmapToCache(bitmap: Bitmap, name: String) {
        synchronized(mMemoryCache) { mMemoryCache.put(name, bitmap) }
    }

    override fun onMeInitSuccess() {
        // Assigned before primaryPacket because the primaryPacket setter reads periodsValues.
        time = if (MeData.mPeriodNow.actual.to > 0) MeData.mPeriodNow.actual.to * 1000 else -1
        periodsValues = MeData.mPrimaryPackets.first().price.run { IntArray(size()) { keyAt(it) } }
        // A suspended period takes priority over the current one. A packet equal to the one
        // already held is ignored by the setter, so the lists are not rebuilt in that case.
        primaryPacket = (MeData.mPeriodSuspend ?: MeData.mPeriodNow).primaryPacket
    }

    /**
     * Called on the main thread with the caller's callbackValue rather than the cache key.
     */
    interface BitmapLoadCallback {
        fun onLoadBitmap(callbackValue: String, bitmapL: Bitmap)
    }

    /**
     * Every method has an empty default body, so observers override only the events they need.
     */
    interface Observer {
        fun onChangePrice(price: Int, discount: Int) {}
        fun onChangeSelectedPoster(data: Any?) {}

        fun onChangeEqualsNow(value: Boolean) {}
        fun onChangeIPayCard(value: String?) {}
        fun onChangeEqualsNext(value: Boolean) {}
        fun onChangePrimaryPacket(
            value: MeData.PrimaryPacket?,
            miniPacketAvailable: ArrayList<MeData.MiniPacket>,
            miniPacketSelected: ArrayList<MeData.MiniPacket>
        ) {
        }

        fun onChangeMiniPackets() {}
        fun onChangePeriodDays(value: Int) {}
        fun onChangePeriodsState() {}
    }
}
