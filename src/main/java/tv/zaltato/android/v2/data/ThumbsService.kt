/*
 * Downloads per-channel thumbnail and chart images into the app cache on a dedicated handler
 * thread. While active is true, it refreshes thumbnails every 30 seconds and charts every 60
 * seconds. Setting active to true posts the first pass, and each pass re-posts its own next run;
 * once active is false, a pending run returns early and does not reschedule. After each pass the
 * listener is told which kind was refreshed: 1 for thumbnails, 2 for charts, 3 for both.
 */
package tv.zaltato.android.v2.data

import android.os.Handler
import android.os.HandlerThread
import android.util.Log
import java.io.File
import okhttp3.OkHttpClient
import okhttp3.Request
import okio.buffer
import okio.sink
import tv.zaltato.android.AppSingleton
import tv.zaltato.android.data.Data

object ThumbsService : HandlerThread("ThumbsWorker") {
    private const val TAG = "ThumbWorker"
    var onUpdateListener: OnUpdateListener? = null
    private val mHandler: Handler

    /**
     * Each flag is set only while a pass of that kind is running on the worker, so the setter can
     * tell which loop is mid-download.
     */
    private var updateThumbs = false
    private var updateCharts = false

    var active: Boolean = false
        set(value) {
            if (field != value) {
                field = value
                if (value) {
                    // Drops delayed runs left over from the previous active period, so the loops
                    // are not doubled.
                    mHandler.removeCallbacksAndMessages(null)
                    // If neither pass is running, one combined pass (3) starts both loops. If one
                    // kind is mid-pass, only the other is posted, because the running pass
                    // reschedules itself. If both are running, nothing is posted.
                    if (!updateCharts && !updateThumbs)
                        mHandler.post {
                            update(3)
                        }
                    else {
                        when {
                            !updateThumbs -> mHandler.post {
                                update(1)
                            }
                            (!updateCharts) -> mHandler.post {
                                update(2)
                            }
                        }
                    }
                }
            }
        }

    /**
     * start() must come before Handler(looper), because the looper exists only once the thread is
     * running.
     */
    init {
        start()
        mHandler = Handler(looper)
    }

    private fun update(type: Int) {
        // Returning here without re-posting is what ends a loop after active is cleared.
        if (!active)
            return

        when (type) {
            1 -> updateThumbs = true
            2 -> updateCharts = true
            3 -> {
                updateThumbs = true
                updateCharts = true
            }
        }

        val dir = AppSingleton.getAppContext().cacheDir
        updateThumbs(dir, type)

        when (type) {
            1 -> {
                updateThumbs = false
                mHandler.postDelayed({ update(1) }, 30000)
            }
            2 -> {
                updateCharts = false
                mHandler.postDelayed({ update(2) }, 60000)
            }
            3 -> {
                updateThumbs = false
                updateCharts = false
                // The combined pass splits into two separate loops: thumbnails again after 30 s
                // and charts after 60 s.
                mHandler.postDelayed({ update(1) }, 30000)
                mHandler.postDelayed({ update(2) }, 60000)
            }
        }

        onUpdateListener?.updateThumbs(type)
    }

    private fun updateThumbs(dir: File, type: Int) {
        try {
            val imagesUrl = Data.getInstance()!!.imagesUrl
            val channels = Data.getInstance()!!.channels

            val client = AppSingleton.getHttpClient()
            for (i in 0 until channels.size()) {
                val chId = channels.keyAt(i)

                val url = if (type == 2)
                    "https://cache.tvapp.example/charts/$chId.png"
                else
                    "${imagesUrl}_$chId.jpg"

                // For type 3, the first call fetches the thumbnail into THUMBS and the second
                // fetches the chart into CHARTS.
                val subDir = File(dir, if (type == 2) "CHARTS" else "THUMBS")
                getThumb(client, chId, subDir, url)
                if (type == 3)
                    getThumb(client, chId, File(dir, "CHARTS"), "https://cache.tvapp.example/charts/$chId.png")
            }
        } catch (e: Exception) {
            Log.e(TAG, "UpdateThumbs Error: " + e.message)
        }
    }

    private fun getThumb(client: OkHttpClient, chId: Int, dir: File, url: String) {
        val request = Request.Builder().url(url).build()

        client.newCall(request).execute().use { response ->
            if (response.code == 200) {
                // A non-200 response writes nothing and leaves any earlier file in place; on
                // success the file, named by channel id, is overwritten.
                if (!dir.exists() && !dir.mkdirs())
                    return

                File(dir, "$chId.png").sink().buffer().use { sink ->
                    sink.writeAll(response.body!!.source())
                }
            }
        }
    }

    interface OnUpdateListener {
        fun updateThumbs(type: Int)
    }
}
