/*
 * A channel info bar that slides down from the top edge and shows the active channel's number,
 * name, logo and its current and next programme. It registers as a Playlist listener while
 * attached, and each channel change goes through setChannel, which cancels earlier loads and
 * launches coroutines that fill the EPG texts and the logo only if that channel is still current.
 * Showing and hiding go through setShow, which animates openFraction and arms a 3 second
 * auto-hide; the openFraction setter moves the bar and toggles its visibility. Digit presses build
 * a pending channel number that is confirmed 1.5 seconds after the last digit.
 */
package tv.zaltato.android.ui.infobar

import mainscreen.SharedModel
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.Typeface
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.bumptech.glide.Glide
import com.google.android.material.snackbar.Snackbar
import androidx.core.view.OneShotPreDrawListener
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import android.graphics.Bitmap
import java.text.SimpleDateFormat
import kotlin.coroutines.resume
import tv.zaltato.android.internal.Epg
import tv.zaltato.android.utils.Logos
import appcore.AppConfig
import predraw.EpgNowPreDrawAction
import tv.zaltato.android.AppSingleton as App
import tv.zaltato.android.R
import tv.zaltato.android.internal.Channel
import tv.zaltato.android.internal.Playlist
import tv.zaltato.android.internal.Playlist.PlaylistListener
import appcore.FavoriteTarget.FavoriteType
import android.view.animation.AccelerateInterpolator as HideInterpolator
import android.view.animation.DecelerateInterpolator as ShowInterpolator

class InfoBar(context: Context, attrs: AttributeSet) : LinearLayout(context, attrs),
    PlaylistListener {
    private lateinit var hideHandler: Handler
    /**
     * Target state of the last accepted setShow call, not how far the animation has got.
     */
    private var shown: Boolean = false
    private lateinit var epgNowTitle: TextView
    private lateinit var epgNextTime: TextView
    private lateinit var epgNextTitle: TextView
    /**
     * Digits typed so far; 0 means nothing is pending, and it is reset after each confirmation and
     * on detach.
     */
    private var pendingNumber: Int = 0
    private lateinit var epgNow: ViewGroup
    private lateinit var epgNext: ViewGroup
    var availableWidth: Int = 0 // width to the right of the channel logo
        private set
    private lateinit var channelLogo: ImageView
    private lateinit var channelNumber: TextView

    private var currentChannel: Channel? = null
    /**
     * Runs from 0 (hidden) to 1 (fully shown); the setter places the bar at (fraction - 1) *
     * height, so 0.5 with a height of 80 gives y = -40, half above the top edge.
     */
    private var openFraction: Float = 0f
        set(fraction) {
            if (field == fraction)
                return
            // The view becomes VISIBLE when it leaves 0 and GONE when it returns to 0, so a hidden
            // bar takes no input or layout.
            if (field == 0f)
                visibility = View.VISIBLE
            field = fraction
            y = (fraction - 1) * height
            if (fraction == 0f)
                visibility = View.GONE
        }
    private lateinit var openAnimator: ValueAnimator

    /**
     * Work runs on the main thread; only its children are cancelled, on detach and on each channel
     * change, so the scope can be reused after reattaching.
     */
    private val scope = CoroutineScope(Dispatchers.Main)
    lateinit var chName: TextView
    private lateinit var numberHandler: Handler

    override fun onAttachedToWindow() {
        // availableWidth is computed once per attach, before the first draw, when the logo's right
        // edge is known.
        OneShotPreDrawListener.add(this, LogoOffsetTask(this))
        super.onAttachedToWindow()
        Playlist.registerObserver(this)
        // Loads cancelled at detach are started again for the same channel.
        currentChannel = null
        setChannel(Playlist.activeChannel)
        visibility = if (isEnabled) View.VISIBLE else View.GONE
    }

    override fun onDetachedFromWindow() {
        val glide = Glide.with(App.getAppContext())
        // Clears any image request on the logo view.
        glide.clear(channelLogo)
        scope.coroutineContext.cancelChildren()
        Playlist.unregisterObserver(this)
        // Drops a pending confirmNumber so it cannot fire while the bar is detached.
        numberHandler.removeCallbacksAndMessages(null)
        pendingNumber = 0
        super.onDetachedFromWindow()
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        epgNow = findViewById(R.id.epgNow)
        epgNext = findViewById(R.id.epgNext)
        channelLogo = findViewById(R.id.channelLogo)
        channelNumber = findViewById(R.id.channelNumber)
        epgNowTitle = findViewById(R.id.epgNowTitle)
        epgNextTime = findViewById(R.id.epgNextTime)
        epgNextTitle = findViewById(R.id.epgNextTitle)
        val typedValue = TypedValue()
        // The colorMain theme colour tints the logo; SRC_ATOP paints it over the logo's opaque
        // pixels only, keeping its shape.
        context.theme.resolveAttribute(R.attr.colorMain, typedValue, true)
        channelLogo.setColorFilter(
            PorterDuffColorFilter(
                typedValue.data,
                PorterDuff.Mode.SRC_ATOP
            )
        )
        // A fixed-width font keeps "--4" and "042" the same width.
        channelNumber.typeface = Typeface.MONOSPACE
        chName = findViewById(R.id.channelName)
    }

    private class LogoOffsetTask(private val bar: InfoBar) : Runnable {
        override fun run() {
            // For example, a bar 1280 wide with the logo ending at 200 leaves 1080 for the EPG
            // views.
            bar.availableWidth = bar.width - bar.channelLogo.right
        }
    }

    private fun hideBar() {
        setShow(false)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        // The openFraction setter only repositions on a fraction change, so a new height must be
        // applied here to keep a hidden bar fully above the top edge.
        y = (openFraction - 1) * h
        super.onSizeChanged(w, h, oldw, oldh)
    }

    /**
     * Runs before onFinishInflate, so these objects exist before any view field is bound.
     */
    init {
        openAnimator = ValueAnimator()
        openAnimator.addUpdateListener { updateOpenFraction(it) }
        hideHandler = Handler(Looper.getMainLooper())
        numberHandler = Handler(Looper.getMainLooper())
    }

    private fun updateOpenFraction(animator: ValueAnimator) {
        openFraction = animator.animatedValue as Float
    }

    private fun confirmNumber() {
        val id: Int = Playlist.getChannelIdByNumber(pendingNumber)
        // An id above 0 means the number matched a channel; for the current channel only the
        // display is restored.
        if (id > 0) {
            if (currentChannel != null && currentChannel!!.id == id)
                channelNumber.text = String.format("%03d", currentChannel!!.order)
            else
                Playlist.setActiveChannel(id)
        } else {
            // For an unknown number the typed digits are replaced by the current channel's number
            // after the message.
            Snackbar.make(
                this,
                context.getString(R.string.channel_number_not_found, pendingNumber),
                Snackbar.LENGTH_SHORT
            ).show()
            if (currentChannel != null)
                channelNumber.text = String.format("%03d", currentChannel!!.order)
        }
        // Showing again restarts the 3 second hide timer from the moment of confirmation.
        setShow(true)
        pendingNumber = 0
    }

    private fun setChannel(channel: Channel?) {
        // Equal channels are skipped, which is why onAttachedToWindow clears currentChannel first.
        if (currentChannel == channel)
            return
        currentChannel = channel
        if (channel != null) {
            // Cancels loads for the previous channel; the currentChannel checks inside the loaders
            // also discard stale results.
            scope.coroutineContext.cancelChildren()
            // Views start transparent so the loaders can fade them in once data arrives.
            epgNow.alpha = 0f
            epgNext.alpha = 0f
            epgNowTitle.alpha = 0f
            scope.launch {
                updateEpg(channel, this@InfoBar)
            }
            chName.text = channel.name
            // %03d pads the order to three digits, e.g. 7 becomes "007".
            channelNumber.text = String.format("%03d", channel.order)
            // Measures with the old EPG texts; updateEpg measures again once the new texts are
            // set.
            updateEpgWidths()
            OneShotPreDrawListener.add(epgNow, EpgNowPreDrawAction(epgNow))
            // Cancels any running fade so the alpha of 0 is not overwritten.
            channelLogo.animate().cancel()
            channelLogo.alpha = 0f
            scope.launch {
                updateLogo(channel, this@InfoBar)
            }
        }
    }

    private fun setShow(show: Boolean) {
        // Every call clears the pending auto-hide, whatever the outcome.
        hideHandler.removeCallbacksAndMessages(null)
        // Animates only on a real change; hiding is always allowed, showing only while enabled.
        if (shown != show && (isEnabled || !show)) {
            openAnimator.cancel()
            shown = show
            // Starting from the current fraction lets a reversal mid-animation continue smoothly
            // instead of jumping; showing takes 240 ms, hiding 150 ms.
            openAnimator.setFloatValues(openFraction, (if (show) 1 else 0).toFloat())
            openAnimator.interpolator = if (show) ShowInterpolator() else HideInterpolator()
            openAnimator.duration = if (show) 240 else 150
            openAnimator.start()
        }
        // Repeated show calls keep re-arming the timer, so the bar stays open while keys keep
        // coming.
        if (show && isEnabled)
            hideHandler.postDelayed(::hideBar, 3000)
    }

    override fun onActiveChanged() {
        setChannel(Playlist.activeChannel)
        // The bar opens on a channel change only while SharedModel.state is NONE; the channel data
        // updates in any state.
        if (SharedModel.state == SharedModel.State.NONE)
            setShow(true)
    }

    override fun onFilterChanged() {

    }

    override fun onListRebuilt() {

    }

    override fun onFavoriteChanged(favoriteType: FavoriteType) {

    }

    override fun onChannelsChanged() {

    }

    override fun onError(message: String) {

    }

    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        // Disabling an open bar hides it, since setShow still allows hiding when disabled.
        if (!enabled && shown)
            setShow(false)
    }

    @SuppressLint("SetTextI18n")
    fun onDigitPressed(digit: Int) {
        numberHandler.removeCallbacksAndMessages(null)
        // Digits are added only while the number is below 100: 4 then 2 then 7 gives 427, and a
        // fourth digit is ignored; leading zeros are lost, as 0 then 4 gives 4.
        if (pendingNumber < 100)
            pendingNumber = pendingNumber * 10 + digit
        // Pads with dashes to three characters: 4 shows "--4", 42 shows "-42".
        channelNumber.text = "${if (pendingNumber < 10) "--" else if (pendingNumber < 100) "-" else ""}${pendingNumber}"
        setShow(true)
        // Each digit cancels the earlier timer, so confirmation comes 1.5 s after the last digit.
        numberHandler.postDelayed({ confirmNumber() }, 1500)
    }

    fun setChannel(i: Int) {
        setChannel(Playlist.getChannel(i))
        setShow(true)
    }

    fun updateEpgWidths() {
        // measure(0, 0) uses UNSPECIFIED specs and yields each view's natural width.
        epgNow.measure(0, 0)
        val nowWidth = epgNow.measuredWidth
        var nextWidth = 0
        if (epgNext.visibility != View.GONE) {
            epgNext.measure(0, 0)
            nextWidth = epgNext.measuredWidth
        }
        val totalWidth = nowWidth + nextWidth
        val containerWidth =
            this.availableWidth
        // Both fit: each keeps its natural width.
        if (totalWidth < containerWidth) {
            epgNow.layoutParams?.width = nowWidth
            epgNext.layoutParams?.width = nextWidth
            requestLayout()
        } else {
            val halfContainerWidth = this.availableWidth / 2
            // With 1000 available, now 700 and next 500 both get 500; with now 300 and next 900,
            // now keeps 300 and next gets 700.
            if (nowWidth > halfContainerWidth) {
                epgNow.layoutParams?.width = halfContainerWidth
                epgNext.layoutParams?.width = halfContainerWidth
            } else {
                epgNow.layoutParams?.width = nowWidth
                epgNext.layoutParams?.width = containerWidth - nowWidth
            }
            requestLayout()
        }
    }

    /** Shows the channel's programme now and next (from Epg) and fades them in. */
    private suspend fun updateEpg(channel: Channel, bar: InfoBar) {
        // Reads up to two entries from the current time in epoch seconds, off the main thread.
        val items = withContext(Dispatchers.IO) { Epg.getFromTime(channel.id, (System.currentTimeMillis() / 1000).toInt(), 2) }
        // The channel may have changed while the query ran; stale results are dropped.
        if (bar.currentChannel != channel) return
        bar.epgNowTitle.text = items.getOrNull(0)?.title ?: ""
        val next = items.getOrNull(1)
        // start is in seconds and is multiplied into milliseconds for the HH:mm format in the app
        // locale.
        bar.epgNextTime.text = next?.let { SimpleDateFormat("HH:mm", AppConfig.getLocale()).format(it.start * 1000L) } ?: ""
        bar.epgNextTitle.text = next?.title ?: ""
        // Hiding next makes updateEpgWidths give it no width, leaving the whole space to now.
        bar.epgNext.visibility = if (next != null) View.VISIBLE else View.GONE
        bar.updateEpgWidths()
        bar.epgNowTitle.animate().alpha(1f).start()
        bar.epgNext.animate().alpha(1f).start()
    }

    /** Loads the channel's logo (the main version's Logos) into the logo view and fades it in. */
    private suspend fun updateLogo(channel: Channel, bar: InfoBar) {
        val logo = bar.channelLogo
        // Before layout the view has no size, so 144×40 dp is requested, e.g. 288×80 px at density
        // 2.
        val width = logo.width.takeIf { it > 0 } ?: (144 * resources.displayMetrics.density).toInt()
        val height = logo.height.takeIf { it > 0 } ?: (40 * resources.displayMetrics.density).toInt()
        // The isActive checks keep a second result, such as a callback after a synchronous return,
        // from resuming twice.
        val bitmap = suspendCancellableCoroutine<Bitmap?> { continuation ->
            // A cached logo comes back at once; else the loader calls back on the main thread.
            Logos.getInstance().getLogo(channel.id, width, height, object : Logos.LogosCallback {
                override fun setLogoDummy() {
                    if (continuation.isActive) continuation.resume(null)
                }

                override fun setLogoBitmap(bitmap: Bitmap?, id: Int, width: Int, height: Int) {
                    if (continuation.isActive) continuation.resume(bitmap)
                }

                override fun onLogoError(error: String?) {}

                // Once the coroutine has resumed or been cancelled, the loader is told the request
                // is no longer current.
                override fun isLogoNoActual(id: Int, width: Int, height: Int) = !continuation.isActive
            })?.let { continuation.resume(it) }
        }
        // A null result from the dummy path leaves the logo transparent.
        if (bar.currentChannel != channel || bitmap == null) return
        logo.setImageBitmap(bitmap)
        logo.animate().alpha(1f).start()
    }
}
