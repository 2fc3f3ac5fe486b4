package tv.zaltato.android.ui.views

import android.content.Context
import android.content.res.Resources
import android.graphics.drawable.Drawable
import androidx.appcompat.content.res.AppCompatResources
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat

/** Loads a drawable resource where ContextCompat can't: vector drawables through VectorDrawableCompat. */
object DrawableLoader {
    fun load(context: Context, id: Int, theme: Resources.Theme?): Drawable =
        VectorDrawableCompat.create(context.resources, id, theme) ?: AppCompatResources.getDrawable(context, id)!!
}
