package tv.zaltato.media_player

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.SeekBar

/** The media player's touch surface: a tap toggles the controls. */
class MediaPlayerTouchControllerWrapper(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    interface Listener {
        fun onToggleControlView()
    }

    private var listener: Listener? = null
    private val detector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onDown(e: MotionEvent) = true

        override fun onSingleTapUp(e: MotionEvent) = true.also { listener?.onToggleControlView() }
    })

    fun setListener(listener: Listener) {
        this.listener = listener
    }

    override fun onTouchEvent(event: MotionEvent) = detector.onTouchEvent(event)
}

/** The media's seek bar, in ms: its position, how far it is loaded, and where the user moves it. */
class MediaSeekBar(context: Context, attrs: AttributeSet?) : SeekBar(context, attrs) {
    private var tracking = false
    private var onProgressChange: ((Long) -> Unit)? = null

    init {
        setOnSeekBarChangeListener(object : OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                if (fromUser && !tracking) onProgressChange?.invoke(progress.toLong())
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
                tracking = true
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                tracking = false
                onProgressChange?.invoke(progress.toLong())
            }
        })
    }

    fun setDuration(duration: Long) {
        max = duration.toInt()
    }

    /** The position, unless the user is moving the bar. */
    fun setCurrentProgress(position: Long) {
        if (!tracking) progress = position.toInt()
    }

    fun setBufferedProgress(position: Long) {
        secondaryProgress = position.toInt()
    }

    /** Marks the bar activated while playing. */
    fun setIsPlaying(playing: Boolean) {
        isActivated = playing
    }

    /** [listener] gets each position the user moves the bar to. */
    fun setOnProgressChange(listener: (Long) -> Unit) {
        onProgressChange = listener
    }
}

/** The audio's waveform (8-bit unsigned samples, as android's Visualizer gives them), drawn as a line. */
class WaveformView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    private var samples = ByteArray(0)
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        strokeWidth = 2 * resources.displayMetrics.density
    }

    fun setWaveformData(data: ByteArray) {
        samples = data
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        if (samples.size < 2) return
        val step = width.toFloat() / (samples.size - 1)
        val points = FloatArray((samples.size - 1) * 4)
        fun y(i: Int) = height * (1f - (samples[i].toInt() and 0xFF) / 255f)
        for (i in 0 until samples.size - 1) {
            points[i * 4] = i * step
            points[i * 4 + 1] = y(i)
            points[i * 4 + 2] = (i + 1) * step
            points[i * 4 + 3] = y(i + 1)
        }
        canvas.drawLines(points, paint)
    }
}
