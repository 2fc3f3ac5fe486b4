/*
 * Downloads the given version through Versions into update.apk in the splash's external cache dir,
 * showing progress on the given bar. On success it grants every app that can open an APK access to
 * the file and launches the installer. On error it shows Versions.error on the splash.
 */
package tv.zaltato.android.activity

import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.widget.ProgressBar

import androidx.core.content.FileProvider

import java.io.File

import tv.zaltato.android.v2.data.Versions

internal class SplashStartUpdateRunnable(private val splash: Splash, private val version: String, private val lProgress: ProgressBar) :
    Runnable {
    override fun run() {
        val file = File(splash.externalCacheDir, "update.apk")
        Versions.updateVersion(version, file, object : Versions.CheckCallback {
            override fun onLoadProgress(progress: Long, total: Long): Boolean {
                // Totals above 1,000,000 are scaled to thousands so they fit an Int; for example,
                // total 25,000,000 and progress 5,000,000 give max 25000 and progress 5000.
                val l = if (total > 1000000) 1000 else 1
                val max = (total / l).toInt()
                val progr = (progress / l).toInt()

                // Once the splash is finishing, the bar is not updated and false is returned.
                if (splash.isFinishing)
                    return false

                splash.runOnUiThread { lProgress.max = max; lProgress.progress = progr }
                return true
            }

            override fun onSuccess() {
                if (splash.isFinishing)
                    return

                val uri: Uri?
                uri = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
                    Uri.fromFile(file)
                else
                    FileProvider.getUriForFile(
                        splash,
                        splash.applicationContext.packageName + ".provider",
                        file
                    )
                val intent = Intent(Intent.ACTION_VIEW)
                        .setDataAndType(uri, "application/vnd.android.package-archive")
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                val resInfoList = splash.packageManager
                    .queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)
                // Each activity that resolves the install intent gets read and write access to the
                // URI.
                for (resolveInfo in resInfoList) {
                    val packageName = resolveInfo.activityInfo.packageName
                    splash.grantUriPermission(
                        packageName,
                        uri,
                        Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION
                    )
                }
                Versions.saveAlpha()
                // The flag is set on the UI thread just before the installer starts.
                splash.runOnUiThread { splash.mUpdateProcess = true; splash.startActivity(intent) }
            }

            override fun onError() {
                splash.runOnUiThread { splash.showUpdateError(Versions.error) }
            }
        })
    }
}
