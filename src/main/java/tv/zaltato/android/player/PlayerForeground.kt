package tv.zaltato.android.player

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView

/**
 * Overlay of PlayerView over the video: a black stub while no picture plays, a spinner while the
 * stream buffers, and a message (text with an optional icon above it).
 */
class PlayerForeground(context: Context) : FrameLayout(context) {
    private val progress = ProgressBar(context).apply { visibility = GONE }
    private val message = TextView(context).apply {
        setTextColor(Color.WHITE)
        gravity = Gravity.CENTER
        visibility = GONE
    }

    init {
        addView(progress, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        addView(message, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER))
    }

    fun setStub(stub: Boolean) {
        setBackgroundColor(if (stub) Color.BLACK else Color.TRANSPARENT)
    }

    fun setBuffering(buffering: Boolean) {
        progress.visibility = if (buffering) VISIBLE else GONE
    }

    fun setMessage(value: Pair<String, Drawable?>?) {
        message.text = value?.first
        message.setCompoundDrawablesWithIntrinsicBounds(null, value?.second, null, null)
        message.visibility = if (value == null) GONE else VISIBLE
    }
}
