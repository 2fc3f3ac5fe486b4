package drawables

import android.content.Context
import android.graphics.drawable.DrawableWrapper
import androidx.core.content.ContextCompat
import tv.zaltato.android.R

/** The app's logotype (its TV banner), drawn afresh for each view that shows it. */
class LogotypeDrawable(context: Context) : DrawableWrapper(ContextCompat.getDrawable(context, R.drawable.banner)!!.mutate())
