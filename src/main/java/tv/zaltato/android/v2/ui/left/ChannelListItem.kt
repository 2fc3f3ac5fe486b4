/*
 * Binds a recycled row view to one adapter item and keeps it current. setItem swaps the item
 * observer, snaps the selection state, reads the channel and its current or next programme, asks
 * Logos for the logo and reads the cached thumbnail and chart. Later changes arrive as item events
 * (selection, active), Logos callbacks and calls to updateThumb or updateProgress. Asynchronous
 * results are checked against channelID so a row rebound to another channel ignores them. onDraw
 * layers the screens, logo, number, active bar and programme text with one shared paint.
 */
package tv.zaltato.android.v2.ui.left

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.text.TextPaint
import android.view.View
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import java.io.File
import tv.zaltato.android.AppSingleton
import tv.zaltato.android.R
import tv.zaltato.android.data.Channel
import tv.zaltato.android.data.Data
import tv.zaltato.android.utils.Logos
import tv.zaltato.android.utils.Typefaces
import tv.zaltato.android.v2.utils.V2Helper

/**
 * One 144dp row of the channel list. The first 192dp (all that shows in compact mode) is the
 * channel's screen: its thumbnail and chart from the thumbs cache (ThumbsService), the programme
 * progress, the logo and the number; the rest is the programme text (current or, with "next", the
 * following programme). The selected row is drawn in full colour, the others desaturated, and the
 * playing channel is marked by a bar on its left edge.
 */
class ChannelListItem(context: Context) : View(context), ChannelListAdapter.ItemObserver, Logos.LogosCallback {

    private val mDp = AppSingleton.getDensity()
    private val mScreens = ChannelListDrawableScreens(context, mDp)
    private var mEpg = ChannelListDrawableEpg(context, mDp, false)
    private var mItem: ChannelListAdapter.Item? = null
    private var mChannel: Channel? = null
    private var mLogo: Bitmap? = null
    private var mNext = false
    private var mActive = false

    /**
     * The logo size requested from Logos, in pixels.
     */
    private val logoW = 144 * mDp
    private val logoH = 40 * mDp

    /**
     * Identifies the bound channel; the delayed thumb reload and the logo callbacks compare
     * against it to drop results meant for a channel this row no longer shows.
     */
    var channelID: Int = -1
        private set

    private val mPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
        typeface = Typefaces.getTypefase(true)
        color = Color.WHITE
        textSize = 20 * mDp
    }
    private val mActiveColor = ContextCompat.getColor(context, R.color.colorPrimary)

    /**
     * Drives both the screens' saturation and the text and logo alpha, from 0 (unselected) to 1
     * (selected).
     */
    private var mSelectedFraction = 0f
        set(value) {
            if (field != value) {
                field = value
                mScreens.saturation = value
                invalidate()
            }
        }
    private val mSelectedAnimator = ValueAnimator().apply {
        duration = 150
        addUpdateListener { mSelectedFraction = it.animatedValue as Float }
    }

    init {
        layoutParams = RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, (144 * mDp).toInt())
        mScreens.saturation = 0f
        mScreens.alpha = 255
        mEpg.alpha = 255
        setOnClickListener { mItem?.onClick() }
    }

    fun setItem(item: ChannelListAdapter.Item, next: Boolean) {
        // Unregister from the previous item first, or a recycled row would keep reacting to that
        // item's events.
        mItem?.unregisterObserver(this)
        mItem = item
        item.registerObserver(this)
        channelID = item.id
        mActive = item.active
        // Cancel first so a running selection animation cannot overwrite the value snapped in from
        // the new item.
        mSelectedAnimator.cancel()
        mSelectedFraction = if (item.selected) 1f else 0f
        // The programme drawable is rebuilt only when the next flag changes.
        if (mNext != next) {
            mNext = next
            mEpg = ChannelListDrawableEpg(context, mDp, next).apply { alpha = 255 }
        }
        mChannel = Data.getInstance().getChannelById(item.id)
        // May return null; the logo can then arrive later through setLogoBitmap.
        mLogo = Logos.getInstance().getLogo(item.id, logoW.toInt(), logoH.toInt(), this)
        updateEpg()
        loadScreens()
        invalidate()
    }

    fun setNext(value: Boolean) {
        if (mNext != value) {
            mNext = value
            mEpg = ChannelListDrawableEpg(context, mDp, value).apply { alpha = 255 }
            updateEpg()
            invalidate()
        }
    }

    /**
     * Reloads the thumbnail and chart from the cache, [delay] ms later.
     */
    fun updateThumb(delay: Long) {
        // Captured now so a row rebound before the delay ends skips the reload.
        val id = channelID
        postDelayed({
            if (id == channelID) {
                loadScreens()
                invalidate()
            }
        }, delay)
    }

    fun updateProgress() {
        mChannel?.now?.let { mScreens.setProgress(it.start, it.stop) }
        updateEpg()
        invalidate()
    }

    private fun loadScreens() {
        val dir = AppSingleton.getAppContext().cacheDir
        mScreens.setThumb(readBitmap(File(File(dir, "THUMBS"), "$channelID.png")))
        mScreens.setChart(readBitmap(File(File(dir, "CHARTS"), "$channelID.png")))
        val now = mChannel?.now
        // With no current programme the progress is set to 0, 0.
        if (now != null) mScreens.setProgress(now.start, now.stop) else mScreens.setProgress(0, 0)
    }

    /**
     * A missing file or a failed decode gives null.
     */
    private fun readBitmap(file: File): Bitmap? =
        if (file.exists()) try {
            BitmapFactory.decodeFile(file.absolutePath)
        } catch (e: Exception) {
            null
        } else null

    private fun updateEpg() {
        val channel = mChannel ?: return
        val epg = if (mNext) channel.next else channel.now
        // The text is cleared both when the shown programme is missing and when there is no
        // current programme, even in next mode.
        if (epg == null || channel.now == null) {
            mEpg.set(channel, null)
        } else {
            // onDraw leaves the shared paint at 16dp for the number, so the size is reset before
            // measuring the text.
            mPaint.textSize = 20 * mDp
            val text = epg.text ?: ""
            mEpg.set(channel, if (text.isEmpty()) arrayOf() else V2Helper.getStaticLayout(text, mEpg.width.toInt(), mPaint, 2))
        }
    }

    //region ChannelListAdapter.ItemObserver
    override fun onSelected(selected: Boolean) {
        mSelectedAnimator.cancel()
        // Starts from the current fraction, so a reversal mid-animation continues smoothly instead
        // of jumping.
        mSelectedAnimator.setFloatValues(mSelectedFraction, if (selected) 1f else 0f)
        mSelectedAnimator.start()
    }

    override fun onActive(active: Boolean) {
        mActive = active
        invalidate()
    }
    //endregion

    //region Logos.LogosCallback
    override fun setLogoDummy() {
        // Unlike setLogoBitmap, this does not check the channel id.
        mLogo = null
        invalidate()
    }

    override fun setLogoBitmap(bitmap: Bitmap?, id: Int, width: Int, height: Int) {
        if (id == channelID) {
            mLogo = bitmap
            invalidate()
        }
    }

    override fun onLogoError(error: String?) {}

    /**
     * Reports the request as no longer current once the row shows another channel.
     */
    override fun isLogoNoActual(id: Int, width: Int, height: Int) = id != channelID
    //endregion

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // A detached row stops receiving item events; onAttachedToWindow registers it again.
        mItem?.unregisterObserver(this)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        mItem?.registerObserver(this)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        mScreens.draw(canvas)
        // Ranges from 153 when unselected to 255 when selected.
        val alpha = (255 * (0.6f + 0.4f * mSelectedFraction)).toInt()
        mLogo?.let {
            mPaint.alpha = alpha
            // Centres the logo in the 192 by 144dp screen area.
            canvas.drawBitmap(it, (192 * mDp - it.width) / 2, (144 * mDp - it.height) / 2, mPaint)
        }
        mChannel?.let {
            mPaint.textSize = 16 * mDp
            mPaint.alpha = alpha
            // Zero-padded to three digits, e.g. 7 draws as "007".
            canvas.drawText(String.format("%03d", it.number), 12 * mDp, 24 * mDp, mPaint)
        }
        if (mActive) {
            mPaint.color = mActiveColor
            canvas.drawRect(0f, 0f, 4 * mDp, 144 * mDp, mPaint)
            // The paint is shared, so white is restored for the text drawn later.
            mPaint.color = Color.WHITE
        }
        canvas.save()
        // The programme text starts 16dp past the 192dp screen area.
        canvas.translate(208 * mDp, 0f)
        mEpg.alpha = alpha
        mEpg.draw(canvas)
        canvas.restore()
    }
}
