/*
 * Stateless helpers in a companion object cover system UI, colours, text layout, drawing and
 * background playback. The system-UI path runs from hideSystemUi into setFullScreenState and
 * getSystemVisibility, which both read preferences from AppSingleton; a listener re-applies them
 * whenever the system bars come back. The colour helpers blend or shift ARGB and HSV values, and
 * getStringByNumber picks a plural string resource for a count. getNotificationBackground builds a
 * media notification whose actions send COMMAND extras to BackgroundService, after
 * getNotificationChannelId makes sure the channel exists on Android O and later. Many helpers
 * branch on SDK_INT to call the API that the running platform supports.
 */
package tv.zaltato.android.v2.utils

import android.animation.ValueAnimator
import android.app.Activity
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.UiModeManager
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.os.Build
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.text.TextUtils
import android.view.KeyCharacterMap
import android.view.KeyEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.WindowManager

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat

import java.io.PrintWriter
import java.io.StringWriter
import java.lang.reflect.Field

import tv.zaltato.android.AppSingleton
import tv.zaltato.android.R
import tv.zaltato.android.activity.Main
import tv.zaltato.android.data.Channel
import tv.zaltato.android.v2.background_play.BackgroundService

class V2Helper
{
    companion object
    {
        const val TAG = "V2Helper"
        // Tries ContextCompat first. If that throws for any reason, it falls back to
        // VectorDrawableCompat for the same id, so the result can be null only when the fallback
        // also yields null.
        fun getDrawable(context: Context, id: Int): Drawable?
        {
            var res: Drawable?
            try
            {
                res = ContextCompat.getDrawable(context,id)
            }
            catch (e: Exception)
            {
                res = VectorDrawableCompat.create(context.resources, id, null)
            }
            return res
        }

        // Returns true only when the view is attached, its own visibility is VISIBLE, and its
        // rectangle in window coordinates overlaps AppSingleton's window bounds. For example, a
        // 100x50 view at (-200, 10) becomes (-200, 10, -100, 60), which misses a window starting
        // at x = 0, so the result is false.
        fun checkVisibility(v: View): Boolean
        {
            if (ViewCompat.isAttachedToWindow(v) && v.visibility == View.VISIBLE)
            {
                val pos = IntArray(2)
                v.getLocationInWindow(pos)
                val screen = AppSingleton.getWindowBounds()
                val view = Rect(pos[0], pos[1],pos[0] +  v.width, pos[1] + v.height)
                return screen.intersect(view)
            }else
                return false
        }

        // Both branches add keep-screen-on and FLAG_FULLSCREEN. With state false, the listener is
        // removed and all system UI visibility flags are cleared.
        fun hideSystemUi(activity: Activity, state: Boolean = true)
        {
            activity.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            activity.window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
            val decorView = activity.window.decorView

            if (state)
            {
                // When the system reports that the fullscreen bit has been cleared, for example
                // because the user revealed the bars, the flags are re-applied so the bars hide
                // again.
                decorView.setOnSystemUiVisibilityChangeListener { visibility ->
                    if ((visibility and View.SYSTEM_UI_FLAG_FULLSCREEN) == 0)
                    {
                        setFullScreenState(activity)
                        decorView.systemUiVisibility = getSystemVisibility(activity, false)
                    }
                }
                // The flags are also applied right away, because the listener only reacts to later
                // changes.
                setFullScreenState(activity)
                decorView.systemUiVisibility = getSystemVisibility(activity, false)
            }
            else
            {
                decorView.setOnSystemUiVisibilityChangeListener(null)
                decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_VISIBLE
            }
        }

        // Maps the "setting.system.navbar" preference as hide to 1, dark to 2 and anything else to
        // 0. The method returns 0 when the mode is 0 or the device has no navigation bar. Trace:
        // with hide, fullscreen on, SDK 19 or higher and leaveNavBar false, the result is
        // IMMERSIVE_STICKY, LAYOUT_STABLE, FULLSCREEN, LAYOUT_HIDE_NAVIGATION and HIDE_NAVIGATION
        // combined. With dark, the result is the default flags plus LOW_PROFILE, which dims the
        // bar instead of hiding it.
        internal fun getSystemVisibility(activity: Activity, leaveNavBar: Boolean): Int
        {
            val navBarMode = AppSingleton.getPreference().getString("setting.system.navbar", "hide")
            val fullScreenMode = isFullScreenEnable()

            val navBarFlags = when(navBarMode)
            {
                "hide" -> 1
                "dark" -> 2
                else -> 0   // show
            }

            if (navBarFlags != 0 && hasNavBar(activity))
            {
                // From API 19 the base is immersive sticky. Before 19, fullscreen mode uses the
                // layout-fullscreen flags instead, and non-fullscreen mode starts from 0.
                var defaultFlags =
                    if (Build.VERSION.SDK_INT >= 19)
                    {
                        if (fullScreenMode)
                            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_FULLSCREEN
                        else View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    }
                    else
                    {
                        if (fullScreenMode) View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_FULLSCREEN
                        else 0
                    }
                // Lets the layout extend under the navigation area without adding the
                // hide-navigation flag.
                if (leaveNavBar)
                    return defaultFlags or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                else
                    return if (navBarFlags == 1)
                    {
                        if (fullScreenMode) defaultFlags or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        else defaultFlags or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    }
                    else
                        defaultFlags or View.SYSTEM_UI_FLAG_LOW_PROFILE
            }
            else
                return 0
        }

        // Each branch clears one flag before adding the other, so the window never carries
        // FLAG_FULLSCREEN and FLAG_FORCE_NOT_FULLSCREEN together.
        internal fun setFullScreenState(activity: Activity)
        {
            if (isFullScreenEnable())
            {
                activity.window.clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN)
                activity.window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
            }
            else
            {
                activity.window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
                activity.window.addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN)
            }
        }

        // A missing preference defaults to "true". Any stored value other than the exact string
        // "true" turns fullscreen off.
        private fun isFullScreenEnable(): Boolean
        {
            return AppSingleton.getPreference().getString("setting.system.fullscreen", "true") == "true"
        }

        // Looks up the platform boolean config_showNavigationBar by name, where an id of 0 means
        // it was not found. Without it, the code assumes a soft navigation bar only when the
        // device has neither a permanent menu key nor a hardware back key.
        fun hasNavBar(context: Context): Boolean
        {
            val res: Resources = context.getResources()
            val id: Int = res.getIdentifier("config_showNavigationBar", "bool", "android")
            return if (id > 0) res.getBoolean(id) else
            {
                val hasMenu: Boolean = ViewConfiguration.get(context).hasPermanentMenuKey()
                val hasBack: Boolean = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK)
                !hasMenu && !hasBack
            }
        }

        // A new Throwable captures the current call stack as text. The top frames are this method
        // itself.
        fun getStackTrace(): String
        {
            val stringWriter = StringWriter()
            val stringPrinter = PrintWriter(stringWriter, true)
            Throwable().printStackTrace(stringPrinter)
            stringPrinter.flush()
            stringWriter.flush()
            return stringWriter.toString()
        }

        // Cancels any run in progress, then animates from the current focusFraction toward 1 on
        // focus gain or 0 on loss, so a quick reversal starts where the previous animation
        // stopped. Gaining focus takes 250 ms and losing it takes 150 ms.
        fun animateFocus(focusAnimator: ValueAnimator, focusFraction: Float, value: Boolean)
        {
            focusAnimator.apply {
                cancel()
                setFloatValues(focusFraction, if (value) 1F else 0F)
                duration = if (value) 250L else 150L
                start()
            }
        }

        // Scales only the alpha channel and keeps RGB as it is. For example, alpha 200 with
        // fraction 0.5 gives 100.
        fun getColor(alphaFraction: Float, color: Int): Int = Color.argb((Color.alpha(color) * alphaFraction).toInt(), Color.red(color),Color.green(color),
            Color.blue(color))

        // Exact 0 and 1 return the end colours unchanged. Other fractions interpolate each channel
        // linearly and truncate toward zero. For example, blending opaque black to opaque white at
        // 0.5 gives red 0 + 255 * 0.5 = 127.5, which becomes 127.
        fun getColorDiff(fraction: Float, colorFrom: Int, colorTo: Int): Int
        {
            return when(fraction)
            {
                0F -> colorFrom
                1F -> colorTo
                else ->
                {
                    val a =
                        Color.alpha(colorFrom) + (Color.alpha(colorTo) - Color.alpha(colorFrom)) * fraction
                    val r =
                        Color.red(colorFrom) + (Color.red(colorTo) - Color.red(colorFrom)) * fraction
                    val g =
                        Color.green(colorFrom) + (Color.green(colorTo) - Color.green(colorFrom)) * fraction
                    val b =
                        Color.blue(colorFrom) + (Color.blue(colorTo) - Color.blue(colorFrom)) * fraction
                    Color.argb(a.toInt(), r.toInt(), g.toInt(), b.toInt())
                }
            }
        }
        
        // percent is a multiplier on saturation, so 0.5 halves it. HSVToColor returns an opaque
        // colour, so any alpha in the input is lost.
        fun getColorSaturaton(color: Int, percent: Float): Int
        {
            val hsv = FloatArray(3)
            Color.RGBToHSV(Color.red(color), Color.green(color),Color.blue(color), hsv)
            hsv[1] *= percent
            return Color.HSVToColor(hsv)
        }

        // changePercent is added to V, which lies in 0..1, so 0.1 raises brightness by an absolute
        // 0.1 rather than by 10 percent. Alpha is dropped here as well.
        fun getColorValue(color: Int, changePercent: Float): Int
        {
            val hsv = FloatArray(3)
            Color.RGBToHSV(Color.red(color), Color.green(color),Color.blue(color), hsv)
            hsv[2] += changePercent
            return Color.HSVToColor(hsv)
        }

        // type 0 selects the service_card_ch strings, 1 the service_card_min strings, and any
        // other value the service_card_day strings. The rule works as follows. Last two digits 11
        // to 19 give the _10 form. Otherwise a last digit of 1 gives _1, a last digit of 2 to 4
        // gives _2_4, and everything else gives _10. Example: 21 gives _1, while 112 gives _10.
        fun getStringByNumber(context: Context, number: Int, type: Int): String
        {
            var n = number
            if (n % 100 in 11..19)
            {
                val stringResId = when(type)
                {
                    0 -> R.string.service_card_ch_10
                    1 -> R.string.service_card_min_10
                    else -> R.string.service_card_day_10
                }
                return context.getString(stringResId)
            }
            else
            {
                // For positive n, these loops leave a value from 1 to 10, where 10 stands for a
                // final digit of 0. Examples: 100 ends at 10, and 110 goes 10 then _10. Zero and
                // negative numbers skip the loops and fall through to the _10 form.
                while (n > 100)
                    n -= 100
                while (n > 10)
                    n -= 10
                if (n in 2..4)
                {
                    val stringResId = when(type)
                    {
                        0 -> R.string.service_card_ch_2_4
                        1 -> R.string.service_card_min_2_4
                        else ->R.string.service_card_day_2_4
                    }
                    return context.getString(stringResId)
                }
                if (n == 1)
                {
                    val stringResId = when(type)
                    {
                        0 -> R.string.service_card_ch_1
                        1 -> R.string.service_card_min_1
                        else -> R.string.service_card_day_1
                    }
                    return context.getString(stringResId)

                }
            }
            val stringResId = when(type)
            {
                0 -> R.string.service_card_ch_10
                1 -> R.string.service_card_min_10
                else -> R.string.service_card_day_10
            }
            return context.getString(stringResId)
        }

        // Lays the text out at the given width and returns at most `lines` strings. Each string is
        // the substring of one layout line, including any trailing whitespace the layout keeps on
        // it. When more lines exist, the last returned line is ellipsized to fit width minus 50
        // px. For example, text that breaks into 5 lines with lines = 3 returns 3 strings, and the
        // third ends in an ellipsis.
        fun getStaticLayout(text: String, width: Int, textPaint: TextPaint, lines: Int): Array<String>
        {
            val staticLayout: StaticLayout
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                staticLayout = StaticLayout.Builder.obtain(text, 0, text.length, textPaint,width).build()
            else
                staticLayout = StaticLayout(text, textPaint,width, Layout.Alignment.ALIGN_NORMAL, 0f, 0f, false)

            val result: Array<String> = Array(if (staticLayout.lineCount > lines) lines else staticLayout.lineCount) {""}
            result.indices.forEach{ index -> result[index] = text.substring(staticLayout.getLineStart(index),
                                                                            staticLayout.getLineEnd(index))}
            if (staticLayout.lineCount > lines)
                result[result.lastIndex] = TextUtils.ellipsize(result[result.lastIndex], textPaint,(width - 50).toFloat(),
                                                            TextUtils.TruncateAt.END).toString()
            return result
        }

        // Only API levels above LOLLIPOP use the newer overload; LOLLIPOP itself takes the
        // deprecated one with ALL_SAVE_FLAG. The returned save count is meant for
        // Canvas.restoreToCount.
        fun saveLayerAlpha(canvas: Canvas, bounds: RectF, alpha: Int): Int
        {
            return if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP)
                canvas.saveLayerAlpha(bounds, alpha)
            else
                @Suppress("DEPRECATION")
                canvas.saveLayerAlpha(bounds, alpha, Canvas.ALL_SAVE_FLAG)

        }

        // Same version split as the RectF overload, for callers that pass edges as separate
        // values.
        fun saveLayerAlpha(canvas: Canvas, left: Float, top: Float, right: Float, bottom: Float,
                                   alpha: Int): Int
        {
            return if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP)
                canvas.saveLayerAlpha(left, top, right, bottom, alpha)
            else
                @Suppress("DEPRECATION")
                canvas.saveLayerAlpha(left, top, right, bottom, alpha, Canvas.ALL_SAVE_FLAG)
        }

        // Reads a static int field by name through reflection; the object argument of getInt is
        // ignored for static fields. A missing field, or one that is not a static int, makes the
        // method return -1.
        fun getResourceId(resourceName: String, classJava: Class<*>): Int
        {
            return try
            {
                val idField: Field = classJava.getDeclaredField(resourceName)
                idField.getInt(idField)
            }
            catch (e: Exception)
            {
                -1
            }
        }

        // Screen coordinates are shifted by the offsets from AppSingleton.getPadding(). For
        // example, screen (300, 120) with padding (0, 40) gives (300, 80).
        fun getLocationOnScreen(view: View): IntArray
        {
            val res = IntArray(2)
            view.getLocationOnScreen(res)
            val screen = AppSingleton.getPadding()
            res[0] -= screen[0]
            res[1] -= screen[1]
            return res
        }

        // Uses the application context, so callers need no context of their own.
        fun isTvMode(): Boolean
        {
            val t = AppSingleton.getAppContext().getSystemService(Context.UI_MODE_SERVICE) as UiModeManager
            return t.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION
        }

        // Dismissing the notification fires the delete intent, which sends STOP to
        // BackgroundService. The request codes 50, 40, 20 and 30 are all different because
        // PendingIntent matching ignores extras. Without distinct codes, intents to the same
        // service would overwrite each other's COMMAND.
        fun getNotificationBackground(context: Context, ch: Channel, play: Boolean): Notification?
        {
            val mBuilder = NotificationCompat.Builder(context, getNotificationChannelId())
            mBuilder.setContentTitle(ch.title)
                .setSmallIcon(if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) R.drawable.logo_atv else R.drawable.logotvbtn)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setDeleteIntent(PendingIntent.getService(context, 50, Intent(context, BackgroundService::class.java).putExtra("COMMAND", "STOP"), PendingIntent.FLAG_CANCEL_CURRENT))
                .setContentText(ch.now.text)
                .setColor(ContextCompat.getColor(context, R.color.white))
                .setColorized(true)
                .setContentIntent(PendingIntent.getActivity(context, 0, Intent(context, Main::class.java), 0))

            // Action buttons and MediaStyle are added only from KITKAT_WATCH on. The compact
            // indices 0, 1 and 2 refer to PREV, PAUSE and NEXT in the order they were added.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH)
            {
                mBuilder.addAction(R.drawable.ic_media_previous, "Previous", PendingIntent.getService(context, 40, Intent(context, BackgroundService::class.java).putExtra("COMMAND", "PREV"), 0))
                mBuilder.addAction(R.drawable.ic_media_stop, "Pause", PendingIntent.getService(context, 20, Intent(context, BackgroundService::class.java).putExtra("COMMAND", "PAUSE"), 0))
                mBuilder.addAction(R.drawable.ic_media_next, "Next", PendingIntent.getService(context, 30, Intent(context, BackgroundService::class.java).putExtra("COMMAND", "NEXT"), 0))
                mBuilder.setStyle(androidx.media.app.NotificationCompat.MediaStyle().setShowActionsInCompactView(0, 1, 2))
            }
            return mBuilder.build()
        }

        // Before Android O there are no channels and nothing is created. On O and later, the first
        // call creates a low-importance channel, and later calls find it and reuse it.
        private fun getNotificationChannelId(): String
        {
            var channelId = ""
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
                channelId = "ZaltatoTV"
                val notificationManager = AppSingleton.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                val nchannel = notificationManager.getNotificationChannel(channelId)
                if (nchannel == null)
                {
                    val channel = NotificationChannel(channelId, "BackgrounPlay", NotificationManager.IMPORTANCE_LOW)
                    channel.setLightColor(Color.WHITE)
                    channel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
                    notificationManager.createNotificationChannel(channel)
                }
            }
            return channelId
        }

    }
}
