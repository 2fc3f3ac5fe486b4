package utils

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.drawable.Drawable
import android.view.View
import androidx.annotation.DrawableRes
import androidx.appcompat.content.res.AppCompatResources
import kotlin.math.roundToInt
import androidx.navigation.NavController
import androidx.navigation.NavDirections
import tv.zaltato.android.utils.StaticHelper

/** Whether the view is on screen: attached, and it and its parents visible. */
fun View.isDisplayed() = isAttachedToWindow && isShown

fun Context.loadDrawable(@DrawableRes resId: Int): Drawable? = AppCompatResources.getDrawable(this, resId)

/** Tints the drawable with [color], or clears its tint for null. */
fun Drawable.setTintColor(color: Int?) = setTintList(color?.let { ColorStateList.valueOf(it) })

/** [value] density-independent pixels in pixels. */
fun Context.dp(value: Int): Int = (value * resources.displayMetrics.density).roundToInt()

/** Hides the system bars while [on] (the screen takes the whole display), shows them otherwise. */
fun android.app.Activity.setFullscreenMode(on: Boolean) {
    val controller = androidx.core.view.WindowCompat.getInsetsController(window, window.decorView)
    val bars = androidx.core.view.WindowInsetsCompat.Type.systemBars()
    if (on) controller.hide(bars) else controller.show(bars)
}

/** Whether the device is a television. */
fun Context.isTV() = StaticHelper.isGoogleTV(this)

/** Follows [directions] when the current destination has its action (a repeated tap does not navigate twice). */
fun NavController.navigateSafe(directions: NavDirections) {
    if ((currentDestination?.getAction(directions.actionId) ?: graph.getAction(directions.actionId)) != null) navigate(directions)
}
