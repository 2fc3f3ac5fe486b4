/*
 * Platform-level checks and a few small view helpers for the profile form, each read from
 * Build.VERSION.SDK_INT when called.
 */
package tv.zaltato.android.ui.right.profile

import android.content.res.ColorStateList
import android.os.Build
import android.view.View

/**
 * For any level, preCapLollipop and atLeastLollipop are exact opposites.
 */
val preCapLollipop get() = Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP
val atLeastLollipop get() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
val atLeastNougat get() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
val atLeastOreo get() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O

fun Int.toColorStateList(): ColorStateList = ColorStateList.valueOf(this)

/** The button's description: its tooltip's text, if it has one. */
fun View.onCreateContentDescription(): CharSequence? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) tooltipText else null
