package util

import android.content.Context
import androidx.annotation.AttrRes
import com.google.android.material.color.MaterialColors

/** The colour of the theme attribute [attr], or transparent when the theme has none. */
fun Context.colorFromAttr(@AttrRes attr: Int): Int = MaterialColors.getColor(this, attr, 0)
