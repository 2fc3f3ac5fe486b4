/*
 * Checks for a newer app release against a JSON list of version numbers, and for a changed alpha
 * build via the APK's Last-Modified header; it also downloads an APK to a file with progress. When
 * called on the main looper, check hands the work to AppSingleton.addThread, and it uses inProcess
 * to refuse overlapping checks. Results are reported through CheckCallback. They are kept in
 * mVersions and alphaVersion, which checked, releaseNumber and isAlpha read. saveAlpha stores the
 * alpha header so that the same build is not offered again.
 */
package tv.zaltato.android.v2.data

import android.os.Looper
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import okhttp3.Request
import org.json.JSONObject
import tv.zaltato.android.AppSingleton
import tv.zaltato.android.data.NetHelper

object Versions {
    const val TAG = "TvAppUpdater"
    var error: String? = null
        private set(value) {
            field = value
            if (value != null)
                Log.e(TAG, value)
        }

    var inProcess = false
    /** Alpha version from last modified header **/
    private var alphaVersion: String? = null
    /**
     * Stored in preferences; when no value was ever saved, the getter returns the current time.
     */
    var lastChecking: Long
        get() = AppSingleton.getPreference().getLong("lastCheckVersion", System.currentTimeMillis())
        set(value) {
            AppSingleton.getPreference().edit().putLong("lastCheckVersion", value).apply()
        }

    private var mVersions: Versions? = null

    fun getAlphaVersion(): String? {
        return alphaVersion
    }

    /**
     * True for 60 minutes after a check. A failed check also counts, because it stores zeros in
     * mVersions.
     */
    val checked: Boolean get() = (mVersions != null && System.currentTimeMillis() - lastChecking < 60 * 60000) // 60 minutes

    /**
     * -1 before any check, 0 after a failed one.
     */
    val releaseNumber: Int get() = mVersions?.release ?: -1

    fun check(callback: CheckCallback) {
        if (inProcess) {
            error = "inProcess"
            callback.onError()
            return
        }
        // taken before the check moves to its thread, so a second call meanwhile (Auth's version
        // step runs again at once on its STATE_INIT) is refused instead of racing this one
        inProcess = true
        if (Looper.getMainLooper() == Looper.myLooper()) {
            AppSingleton.addThread("VersionCheck", Runnable { checkNow(callback) })
            return
        }
        checkNow(callback)
    }

    private fun checkNow(callback: CheckCallback) {
        AppSingleton.setThreadName("VersionCheck")

        // Clearing both first means error and alphaVersion describe only this run.
        error = null
        alphaVersion = null
        try {
            // RELEASE
            var jsonString = NetHelper.getJSON("https://get.tvapp.example/app_versions")
            var json = JSONObject(jsonString)
            mVersions = Versions(json.getInt("alpha"), json.getInt("beta"), json.getInt("production"))

            // ALPHA
            var client = AppSingleton.getHttpClient()
            var request = Request.Builder().url("https://live-cdn.tvapp.example/apk/app-release.apk").get().build()
            var response = client.newCall(request).execute()
            response.use {
                if (response.code == 200) {
                    val currentHeader = response.header("Last-Modified", "")
                    // The alpha counts as new when the header differs from the one saveAlpha
                    // stored. Before any save, the default "empty" is what gets compared.
                    if (AppSingleton.getPreference().getString("alpha_modified", "empty") != currentHeader)
                        alphaVersion = currentHeader
                } else
                    error = "R " + response.code
            }
        } catch (e: Exception) {
            error = e.javaClass.simpleName + ": " + e.message
        }
        // inProcess is cleared before the callback runs, so the callback may start another check.
        inProcess = false
        lastChecking = System.currentTimeMillis()

        if (error != null) {
            // The zeros keep mVersions non-null, so releaseNumber reads 0 and checked stays true
            // for the next hour.
            mVersions = Versions(0, 0, 0)
            callback.onError()
        } else {
            // 19052001 is this build's version number
            when {
                // A newer release wins. Otherwise a new alpha header also reports a new version,
                // and only when neither applies does onSuccess run.
                mVersions!!.release > 19052001 -> callback.issetNewVersion()
                alphaVersion == null -> callback.onSuccess()
                else -> callback.issetNewVersion()
            }
        }
    }

    fun updateVersion(apkName: String, file: File, callback: CheckCallback) {
        // The same main-looper hand-off as in check: the rerun passes this test and continues with
        // the download.
        if (Looper.getMainLooper() == Looper.myLooper()) {
            AppSingleton.addThread("UpdateAlpha", Runnable { updateVersion(apkName, file, callback) })
            return
        }
        AppSingleton.setThreadName("UpdateAlpha")

        error = null
        try {
            val request = Request.Builder().url("https://live-cdn.tvapp.example/apk/$apkName.apk").get().build()
            val response = AppSingleton.getHttpClient().newCall(request).execute()
            response.use {
                if (response.code == 200) {
                    if (response.body != null) {
                        val stream = response.body!!.byteStream()
                        val outStream = FileOutputStream(file)
                        try {
                            val bytes = ByteArray(4096)
                            var c: Int
                            var sum: Long = 0
                            // contentLength is -1 when the server sends no length, so
                            // onLoadProgress must handle an unknown total.
                            val fSize = response.body!!.contentLength()
                            while (true) {
                                c = stream.read(bytes)
                                if (c < 0)
                                    break
                                outStream.write(bytes, 0, c)
                                sum += c.toLong()
                                // Returning false stops the copy and leads to onError with error
                                // "Cancel"; the partly written file is left on disk.
                                if (!callback.onLoadProgress(sum, fSize)) {
                                    error = "Cancel"
                                    break
                                }
                            }
                            outStream.flush()
                        } finally {
                            stream.close()
                            outStream.close()
                        }
                    } else
                        error = "Response body empty"
                } else
                    error = "R " + response.code
            }
        } catch (e: Exception) {
            error = e.javaClass.simpleName + ": " + e.message
        }

        if (error != null) {
            callback.onError()
        } else {
            callback.onSuccess()
        }
    }

    /**
     * Stores the header from the last check, so the next check treats that build as known.
     */
    fun saveAlpha() {
        AppSingleton.getPreference().edit().putString("alpha_modified", alphaVersion).apply()
    }

    fun isAlpha(): Boolean {
        // If the current build number is greater than both the published beta and release numbers,
        // this build is an alpha. Before any check it returns false.
        return mVersions != null && 19052001 > mVersions!!.beta && 19052001 > mVersions!!.release
    }

    /**
     * Property form of isAlpha(); the JvmName keeps its getter from clashing with the function's
     * JVM signature.
     */
    val isAlpha: Boolean @JvmName("isAlphaValue") get() = isAlpha()

    data class Versions(val alpha: Int, val beta: Int, val release: Int)

    interface CheckCallback {
        fun issetNewVersion() {}
        fun onSuccess()
        fun onError()
        // The default returns true, which never cancels a download.
        fun onLoadProgress(progress: Long, total: Long): Boolean {
            return true
        }
    }
}
