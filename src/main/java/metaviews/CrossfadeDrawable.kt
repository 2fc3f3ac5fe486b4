package metaviews

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.TransitionDrawable

/** Fades from [from] to [to] (either may be none) over 300 ms once drawn. */
class CrossfadeDrawable(val from: Drawable?, to: Drawable?) :
    TransitionDrawable(arrayOf(from ?: ColorDrawable(Color.TRANSPARENT), to ?: ColorDrawable(Color.TRANSPARENT))) {
    init {
        isCrossFadeEnabled = true
        startTransition(300)
    }
}
