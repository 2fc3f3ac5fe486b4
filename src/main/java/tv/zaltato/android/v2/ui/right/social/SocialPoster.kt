/*
 * Draws a poster tile holding the profile's avatar inside a rounded outline, an icon that pulses,
 * and, while focused, a strip of four reaction bitmaps that slides out to the left of the tile.
 * The checked reactions form a bit mask. getStates reads that mask from the server whenever
 * mChannelId changes, and sendState writes the sum of checked values back after each toggle. Keys,
 * touch and the focus flag all act through mFocusEmoIndex, whose setter starts each Emotion's
 * focus animation, and onDraw reads the resulting fractions. Two animators pass control back and
 * forth to keep the icon pulsing while index 0 is checked, the tile is open and the view is
 * attached.
 */
package tv.zaltato.android.v2.ui.right.social

import android.animation.Animator
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.drawable.Drawable
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.util.Log
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.ViewGroup

import androidx.core.content.ContextCompat
import androidx.core.view.animation.PathInterpolatorCompat

import kotlin.math.pow

import okhttp3.Request

import org.json.JSONObject

import tv.zaltato.android.AppSingleton
import tv.zaltato.android.R
import tv.zaltato.android.data.Auth
import tv.zaltato.android.data.Channel
import tv.zaltato.android.data.Data
import tv.zaltato.android.data.NetHelper
import tv.zaltato.android.v2.data.MeData
import tv.zaltato.android.v2.ui.right.Poster
import tv.zaltato.android.v2.utils.V2Helper

/**
 * Also observes the active channel through Data, so the reaction state follows channel changes.
 */
class SocialPoster @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
        Poster(context, attrs, defStyleAttr), Data.DataChannelObserver {
    /**
     * Each new distinct id starts a getStates fetch. A null channel from the observer is stored as
     * 0.
     */
    private var mChannelId = 0
        set(value) {
            if (field != value) {
                field = value
                getStates()
            }
        }
    /**
     * Reaction index picked during the current touch gesture. It is reset to -1 on ACTION_DOWN and
     * applied on ACTION_UP.
     */
    private var mTouchFocus = -1
    private var mAttached = false
    /**
     * Index of the focused reaction, or -1 for none. The setter unfocuses the old Emotion and
     * focuses the new one, which starts their focus animations. An out-of-range value leaves every
     * Emotion unfocused.
     */
    private var mFocusEmoIndex = -1
        set(value) {
            if (field != value) {
                if (field in 0..mEmotions.lastIndex) mEmotions[field].focus = false
                field = value
                if (field in 0..mEmotions.lastIndex) mEmotions[field].focus = true
            }
        }
    private val mAvatarPath: Path

    private val mColorFocus: Int
    private val mColorEmoBack: Int
    /**
     * Index 0 has no bitmap and value 1. Index i above 0 gets a decoded bitmap and value 2^(i+1).
     * The values are therefore 1, 4, 8, 16 and 32, and the bit worth 2 is never set.
     */
    private val mEmotions: Array<Emotion> = Array(5) { i ->
        val res = if (i != 0) context.resources else null
        val drawable = when (i) {
            1 -> R.drawable.emoji_u1f606
            2 -> R.drawable.emoji_u1f62f
            3 -> R.drawable.emoji_u1f625
            4 -> R.drawable.emoji_u1f621
            else -> 0
        }.takeIf { it != 0 }?.let { BitmapFactory.decodeResource(res, it) }
        Emotion(drawable, if (i != 0) 2.0.pow(i + 1).toInt() else 1)
    }

    private val mRectF = RectF()
    private val mRect = Rect()

    private var mAvatar: BitmapShader? = null

    private val mDrawable: Drawable

    override val mWidth = (mDp * 160).toInt()
    override val mHeight = (mDp * 120).toInt()

    /**
     * Each change rebuilds the avatar shader at the size of the shrunken outline.
     */
    var compactFraction = 0f
        set(value) {
            if (field != value) {
                field = value
                updateAvatar()
                invalidate()
            }
        }

    /**
     * Always reads null and ignores writes.
     */
    override var data: Any?
        get() = null
        set(value) {}

    /**
     * Gaining focus selects index 0 and losing it clears the selection. Setting the same value
     * changes nothing.
     */
    override var mFocused: Boolean
        get() = super.mFocused
        set(value) {
            if (super.mFocused != value) {
                if (!value) {
                    mFocusEmoIndex = -1
                } else {
                    mFocusEmoIndex = 0
                }
            }
            super.mFocused = value
        }

    override fun onDataChannelChangeActive(channel: Channel?, position: Int) {
        mChannelId = channel?.id ?: 0
    }

    /**
     * Setting mChannelId from activeChannelId starts a fetch if the id differs from the last one
     * seen.
     */
    override fun onAttachedToWindow() {
        updateAvatar()
        Data.getInstance().registerChannelObserver(this)
        mChannelId = Data.getInstance().activeChannelId
        super.onAttachedToWindow()
        mAttached = true
        // Restarts the pulse that detaching cancelled, but only if the tile is open and index 0 is
        // checked.
        if (!mClosed && mEmotions[0].checked) {
            pulseDownAnimator.setFloatValues(pulseScale, 0.75F)
            pulseDownAnimator.start()
        }
    }

    override fun onDetachedFromWindow() {
        Data.getInstance().unregisterChannelObserver(this)
        // mAttached is cleared before the cancels. Cancelling a ValueAnimator also calls
        // onAnimationEnd, so the down animator's end listener starts the up animator. The up
        // animator's end listener then sees mAttached false and does not loop again.
        mAttached = false
        pulseDownAnimator.cancel()
        pulseUpAnimator.cancel()
        super.onDetachedFromWindow()
    }

    /**
     * With mDp 1 and compactFraction 1 the bitmap is 96 by 56 px, matching the outline that onDraw
     * scales to 0.6 and 0.47. With no avatar the previous shader is kept.
     */
    private fun updateAvatar() {
        if (MeData.meProfile().avatar != null) {
            val bmp = MeData.meProfile().avatar
            val bitmap = createScaledBitmap(bmp!!, (mWidth - 64 * mDp * compactFraction).toInt(),
                    (mHeight - 64 * mDp * compactFraction).toInt())
            mAvatar = BitmapShader(bitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT)
        }
    }

    /**
     * Scales src to width w, keeps its aspect ratio and centres it vertically in a w by h bitmap.
     * For example, a 100x50 source in 320x240 becomes 320x160, offset 40 px down, with transparent
     * bands above and below.
     */
    private fun createScaledBitmap(src: Bitmap, w: Int, h: Int): Bitmap {
        val bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val rect = RectF(0f, 0f, w.toFloat(), src.height.toFloat() / src.width * w)
        rect.offset(0f, (h - rect.height()) / 2)
        canvas.drawBitmap(src, Rect(0, 0, src.width, src.height), rect, null)
        return bitmap
    }

    protected override fun onDraw(canvas: Canvas) {
        if (mFocusedFraction > 0) {
            mPaint.color = mColorEmoBack
            // The strip spans from -216dp*mFocusedFraction to 8dp, reaching past the view's left
            // edge. It is then moved down and padded to 48dp tall.
            mRectF[-216 * mDp * mFocusedFraction, 0f, 8 * mDp] = 32 * mDp
            mRectF.offsetTo(mRectF.left,
                    (72 - 60 * mCompactFraction) * mDp)
            mRectF.inset(0f, -8 * mDp)
            canvas.drawRoundRect(mRectF, 4 * mDp, 4 * mDp, mPaint)

            // The clip is taken from the strip before mRectF is reused for each icon, so no icon
            // paints outside the strip.
            canvas.save()
            canvas.clipRect(mRectF)
            var start = mRectF.left + 24 * mDp
            val top = mRectF.top + 8 * mDp
            // Icons run from the highest index at the left toward index 1 beside the avatar, 48dp
            // apart.
            var index = mEmotions.lastIndex
            while (index >= 1) {
                val emotion = mEmotions[index]
                mPaint.colorFilter = emotion.filter
                // Alpha runs from 178 when unfocused to 255 when focused.
                mPaint.alpha = (255 * (0.7f + 0.3f * emotion.focusFraction)).toInt()
                mRect[0, 0, emotion.drawable!!.width] = emotion.drawable!!.width
                mRectF[start, top, start + 32 * mDp] = top + 32 * mDp
                // The hit area for onTouchEvent is the 32dp slot widened by 8dp on each side,
                // recorded before the focus inset is applied.
                emotion.rectF.set(mRectF)
                emotion.rectF.inset(-8 * mDp, 0f)
                // Unfocused icons shrink to 24dp, and focused ones fill the 32dp slot.
                mRectF.inset(4 * mDp * (1 - emotion.focusFraction), 4 * mDp * (1 - emotion.focusFraction))
                canvas.drawBitmap(emotion.drawable!!, mRect, mRectF, mPaint)
                // Drawing stops once the next slot would start right of 8dp. With mFocusedFraction
                // 0.5 the strip starts at -108dp, so only indices 4 and 3 are drawn, at -84dp and
                // -36dp.
                start += 48 * mDp
                index--
                if (start > 8 * mDp) break
            }
            canvas.restore()
            mPaint.colorFilter = null
        }

        mMatrix.reset()
        // At compactFraction 1 the 160 by 120dp outline becomes 96 by about 56dp.
        mMatrix.postScale(1 - 0.4f * compactFraction, 1 - 0.53f * compactFraction)
        mAvatarPath.transform(mMatrix, mPath)
        // The pocket colour goes underneath so transparent parts of the avatar bitmap show it.
        // Without an avatar the outline is filled white.
        if (mAvatar != null) {
            mPaint.color = mColorPocket
            canvas.drawPath(mPath, mPaint)
            mPaint.shader = mAvatar
            canvas.drawPath(mPath, mPaint)
            mPaint.shader = null
        } else {
            mPaint.color = 0xffffffffL.toInt()
            canvas.drawPath(mPath, mPaint)
        }
        if (mFocusedFraction > 0) {
            mPaint.color = V2Helper.getColor(mFocusedFraction, mColorFocus)
            canvas.drawPath(mPath, mPaint)
        }

        val w = 32 * mDp
        // The icon is 32dp square with the pulse inset taken from each side. With mDp 2 and
        // pulseScale 0.75 the inset is 16 px, leaving a 32 px icon.
        val inset = (w - 32 * mDp * pulseScale).toInt()
        mRect[0, 0, w.toInt()] = w.toInt()
        mRect.offsetTo((8 * mDp * (1 - compactFraction)).toInt(), ((72 - 56 * mCompactFraction) * mDp).toInt())
        mRect.inset(inset, inset)
        mDrawable.bounds = mRect
        // The icon's alpha follows the focus fraction of index 0.
        mDrawable.alpha = (255 * (0.7f + 0.3f * mEmotions[0].focusFraction)).toInt()
        mDrawable.draw(canvas)
    }

    /**
     * The down animator eases pulseScale to 0.75 over 900 ms, and its end always starts the up
     * animator back to 1 over 100 ms. The up animator's end starts down again only while index 0
     * is checked, the tile is open and the view is attached.
     */
    private val pulseUpAnimator = ValueAnimator()
    private val pulseDownAnimator = ValueAnimator()

    private var pulseScale = 1F
        set(value) {
            if (field != value) {
                field = value
                invalidate()
            }
        }

    /**
     * Opening the tile restarts the pulse if index 0 is checked. Closing lets the loop stop at the
     * next end of the up animator.
     */
    var mClosed = true
        set(value) {
            field = value
            if (!value && mEmotions[0].checked) {
                pulseDownAnimator.setFloatValues(pulseScale, 0.75F)
                pulseDownAnimator.start()
            }
        }

    init {
        val path = Path()

        var r: Float
        val y = mDp * (32 / 4f)

        val h = mHeight.toFloat()
        val w = mWidth.toFloat()

        val x = mDp * (32 / 4f)

        // Each side is one cubic whose end points sit 8dp in from the corners and whose control
        // points lie on the view edge. A side's midpoint therefore sits 2dp from that edge, for
        // example top y = (8+0+0+8)/8 dp.
        path.setLastPoint(x, y)
        r = x
        path.cubicTo(r, 0f, w - r, 0f, w - r, y)
        r = h - y
        path.cubicTo(w, y, w, r, w - x, r)
        r = w - x
        path.cubicTo(r, h, x, h, x, h - y)
        r = h - y
        path.cubicTo(0f, r, 0f, y, x, y)
        path.close()
        mAvatarPath = path

        mColorFocus = ContextCompat.getColor(context, R.color.hover)
        mColorEmoBack = ContextCompat.getColor(context, R.color.black_50)

        mDrawable = V2Helper.getDrawable(context, R.drawable.ic_baseline_whatshot_24px)!!.mutate()
        mDrawable.setBounds(0, 0, (mDp * 32).toInt(), (mDp * 32).toInt())

        layoutParams = ViewGroup.LayoutParams(size.first, size.second)

        pulseUpAnimator.addUpdateListener {
            pulseScale = it.animatedValue as Float
            postInvalidate()
        }

        pulseUpAnimator.duration = 100
        // A control value above 1 lets the up pulse overshoot 1 briefly before settling.
        pulseUpAnimator.interpolator = PathInterpolatorCompat.create(0.175F, 0.885F, 0.32F, 1.275F)
        pulseUpAnimator.addListener(object : Animator.AnimatorListener {
            override fun onAnimationRepeat(animation: Animator?) {}
            override fun onAnimationEnd(animation: Animator?) {
                if (mEmotions[0].checked && !mClosed && mAttached) {
                    pulseDownAnimator.setFloatValues(pulseScale, 0.75F)
                    pulseDownAnimator.start()
                }
            }
            override fun onAnimationCancel(animation: Animator?) {}
            override fun onAnimationStart(animation: Animator?) {}
        })

        pulseDownAnimator.addUpdateListener {
            pulseScale = it.animatedValue as Float
            postInvalidate()
        }
        pulseDownAnimator.addListener(object : Animator.AnimatorListener {
            override fun onAnimationRepeat(animation: Animator?) {}
            override fun onAnimationEnd(animation: Animator?) {
                pulseUpAnimator.setFloatValues(pulseScale, 1f)
                pulseUpAnimator.start()
            }
            override fun onAnimationCancel(animation: Animator?) {}
            override fun onAnimationStart(animation: Animator?) {}
        })
        pulseDownAnimator.duration = 900
        pulseDownAnimator.interpolator = PathInterpolatorCompat.create(0.075F, 0.82F, 0.165F, 1.0F)
    }

    /**
     * When called on the main thread it queues itself through AppSingleton.addThread and returns,
     * so the request runs only off the main thread.
     */
    private fun getStates() {
        if (Looper.getMainLooper() == Looper.myLooper()) {
            AppSingleton.addThread("Get Emotions", Runnable { getStates() })
            return
        }
        // The captured id lets a reply be dropped if the channel changed meanwhile, checked after
        // the request and again on the main thread.
        val channelId = mChannelId
        try {
            val result = JSONObject(NetHelper.getJSON("https://user.tvservice.example/getReaction?channel=" +
                    channelId + "&key=" + Auth.ottKey))
            if (channelId != mChannelId) return
            // A false status leaves the current reactions as they are.
            if (result.getBoolean("status")) {
                val action = result.getInt("action")
                Handler(Looper.getMainLooper()).post {
                    if (channelId != mChannelId) return@post
                    // Bit 0 belongs to the first emotion, emotion i (i > 0) uses bit i + 1, matching its value
                    mEmotions[0].checked = action shr 0 and 1 == 1
                    // For example, action 5 (binary 101) checks index 0 and index 1 (bit 2) and
                    // unchecks the rest. The loop stops at index 4 because there is no index 5.
                    for (index in mEmotions.indices) {
                        if (index + 1 !in mEmotions.indices) break
                        mEmotions[index + 1].checked = action shr index + 2 and 1 == 1
                    }
                }
            }
        } catch (e: Exception) {
            // Any failure clears every reaction, unless the channel has changed.
            Log.e(this.javaClass.simpleName, "Get Emotions", e)
            Handler(Looper.getMainLooper()).post {
                if (channelId != mChannelId) return@post
                for (emotion in mEmotions) emotion.checked = false
            }
        }

    }

    /**
     * Sum of the checked values. For example, indices 0 and 2 checked gives 1 + 8 = 9, the same
     * mask that getStates decodes.
     */
    private val emoValue: Int
        get() {
            var value = 0
            for (emotion in mEmotions) if (emotion.checked) value += emotion.value
            return value
        }

    /**
     * Sends the full mask for mChannelId, off the main thread. The response is closed unread and
     * failures are ignored, so local state is never rolled back.
     */
    private fun sendState() {
        if (Looper.getMainLooper() == Looper.myLooper()) {
            AppSingleton.addThread("Send Emotions", Runnable { sendState() })
            return
        }
        try {
            AppSingleton.getHttpClient()
                    .newCall(Request.Builder()
                            .url(("https://user.tvservice.example/action?type=" + emoValue + "&key=" + Auth.ottKey + "&channel=" + mChannelId))
                            .build()).execute().close()
        } catch (e: Exception) {
        }

    }

    /**
     * Higher indices sit farther left, so LEFT moves from -1 or 0 out to index 4 and RIGHT moves
     * back to 0. At either end the key passes to super.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        when (keyCode) {
            KeyEvent.KEYCODE_DPAD_LEFT -> if (mFocusEmoIndex < mEmotions.lastIndex) {
                mFocusEmoIndex++
                return true
            }
            KeyEvent.KEYCODE_DPAD_RIGHT -> if (mFocusEmoIndex > 0) {
                mFocusEmoIndex--
                return true
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    /**
     * ENTER and DPAD_CENTER are always consumed. With nothing selected, changeEmotion only logs.
     */
    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        when (keyCode) {
            KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_DPAD_CENTER -> {
                changeEmotion(mFocusEmoIndex)
                return true
            }
            else -> return super.onKeyUp(keyCode, event)
        }
    }

    /**
     * Toggles one reaction and then sends the whole mask. Toggling index 0 also starts the pulse
     * through its checked setter.
     */
    private fun changeEmotion(index: Int) {
        if (index < 0 || index > mEmotions.lastIndex)
            Log.e("TEST", "Index = $index")
        else {
            mEmotions[index].checked = !mEmotions[index].checked
            AppSingleton.sendEvent("right", "emotion", "press")
            sendState()
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> mTouchFocus = -1
            // Only x is tested, against hit areas from the last onDraw. A miss within the first
            // 48dp selects index 0, and anything else clears the selection.
            MotionEvent.ACTION_MOVE -> {
                var hasFocused = false
                val x = event.x
                for (i in 1..mEmotions.lastIndex) {
                    val emotion = mEmotions[i]
                    Log.e(this.javaClass.simpleName, "M " + emotion.rectF + "  " + x)
                    if (emotion.rectF.left <= x && emotion.rectF.right >= x) {
                        emotion.focus = true
                        mFocusEmoIndex = i
                        hasFocused = true
                        break
                    } else emotion.focus = false
                }
                if (!hasFocused) mFocusEmoIndex = if (x > 0 && x < mDp * 48) 0 else -1
                mTouchFocus = mFocusEmoIndex
            }
            // mTouchFocus is set only by ACTION_MOVE, so a gesture with no move toggles nothing.
            MotionEvent.ACTION_UP -> if (mEmotions.lastIndex >= mTouchFocus && mTouchFocus >= 0) changeEmotion(mTouchFocus)
            else -> return super.onTouchEvent(event)
        }
        return true
    }

    /**
     * Holds one reaction's bitmap, mask value, checked and focus state, and a saturation filter.
     * Saturation is 1 when checked and equals focusFraction otherwise, so an unchecked icon gains
     * colour as it gains focus.
     */
    inner class Emotion(val drawable: Bitmap?, val value: Int) {
        var filter: ColorMatrixColorFilter

        var checked = false
            set(value) {
                if (field != value) {
                    field = value
                    val matrix = ColorMatrix()
                    matrix.setSaturation(if (value) 1f else focusFraction)
                    filter = ColorMatrixColorFilter(matrix)
                    // Only index 0 has no bitmap, so only its toggle starts the pulse. The up
                    // animator's end listener decides whether the pulse continues.
                    if (drawable == null) {
                        pulseDownAnimator.setFloatValues(pulseScale, 0.75F)
                        pulseDownAnimator.start()
                    }

                    invalidate()
                }
            }

        /**
         * Filled in by onDraw and read by onTouchEvent.
         */
        val rectF = RectF()

        init {
            val matrix = ColorMatrix()
            matrix.setSaturation(if (checked) 1f else 0f)
            filter = ColorMatrixColorFilter(matrix)
        }

        var focus = false
            set(value) {
                if (field != value) {
                    field = value
                    // The animation restarts from the current fraction, so a quick change of focus
                    // reverses smoothly instead of jumping.
                    focusAnimator.cancel()
                    focusAnimator.setFloatValues(focusFraction, if (value) 1f else 0f)
                    focusAnimator.start()
                }
            }

        var focusAnimator = ValueAnimator().apply {
            addUpdateListener { focusFraction = it.animatedValue as Float }
        }

        /**
         * Runs from 0 to 1 and drives icon size and alpha in onDraw and the saturation of
         * unchecked icons.
         */
        var focusFraction = 0f
            set(value) {
                if (field != value) {
                    field = value
                    val matrix = ColorMatrix()
                    matrix.setSaturation(if (checked) 1f else value)
                    filter = ColorMatrixColorFilter(matrix)
                    invalidate()
                }
            }
    }
}
