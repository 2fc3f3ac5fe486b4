/*
 * A fixed-height row of the root list that draws its own label, a check icon that fades with the
 * check state and an optional helper icon at the right edge. bind picks both icons from the kind
 * of the item's parent and snaps the enabled and checked state without animation, then hands off
 * to the base bind, which stores the item and registers for its observer callbacks. onChecked
 * later animates mCheckFraction toward 1 or 0, and onDraw scales icon alpha by that fraction and
 * by the focus fraction. A click is forwarded to the item after a short delay.
 */
package tv.zaltato.android.v2.ui.left.root

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import tv.zaltato.android.R
import tv.zaltato.android.v2.utils.V2Helper

class RootItem @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0)
    : RootItemAbstract(context, attrs, defStyleAttr),
        View.OnClickListener {

    init {
        // Row height is 56dp in pixels, e.g. 56 * 2.0 = 112px at density 2; width fills the
        // parent.
        layoutParams =
                RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 56F, resources.displayMetrics).toInt())

        setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        // The cast assumes a bound RootAdapter.Item; a click with no item or another item type
        // throws.
        val item = mItem as RootAdapter.Item
        // The item is captured at click time, so if the view is rebound during the 200ms delay,
        // the clicked item still gets onClick.
        postDelayed({ item.onClick() }, 200L)
    }

    /**
     * Resource id of the check icon, where -1 or 0 means none; only a changed id reloads and
     * repositions mDrawable.
     */
    private var mDrawableRes = -1
        set(value) {
            if (field != value) {
                field = value
                if (value > 0) {
                    // mutate gives this row its own drawable state, so the alpha set in onDraw
                    // does not leak to other users of the same resource.
                    mDrawable = V2Helper.getDrawable(context, value)!!.mutate()
                    if (value == R.drawable.bullet) {
                        // The bullet is 12dp square at (30,22)-(42,34), centred on the same point
                        // (36,28) as the 24dp box used for other icons.
                        mDrawable!!.setBounds((mDp * 30).toInt(), (mDp * 22).toInt(), (mDp * 42).toInt(), (mDp * 34).toInt())
                    } else {
                        mDrawable!!.setBounds((mDp * 24).toInt(), (mDp * 16).toInt(), (mDp * 48).toInt(), (mDp * 40).toInt())
                    }
                } else {
                    mDrawable = null
                }
            }
        }

    private var mDrawable: Drawable? = null

    /**
     * Resource id of the right-side helper icon, with the same reload-only-on-change rule as
     * mDrawableRes.
     */
    private var mHelperDrawableRes = -1
        set(value) {
            if (field != value) {
                field = value
                if (value > 0) {
                    mHelperDrawable = V2Helper.getDrawable(context, value)!!.mutate()
                } else {
                    mHelperDrawable = null
                }
            }
        }

    /**
     * Any non-null helper is placed in a 24dp square from 248 to 272dp across and 16 to 40dp down.
     */
    private var mHelperDrawable: Drawable? = null
        set(value) {
            field = value
            if (value != null) {
                value.setBounds((mDp * 248).toInt(), (mDp * 16).toInt(), (mDp * 272).toInt(), (mDp * 40).toInt())
            }
        }

    override fun onEnabled(enable: Boolean) {
        this.enable = enable
    }

    override fun onChecked(check: Boolean) {
        // Animating from the current fraction lets a reversed check continue smoothly from mid-way
        // instead of jumping.
        mCheckAnimator.cancel()
        mCheckAnimator.setFloatValues(mCheckFraction, if (check) 1F else 0F)
        mCheckAnimator.start()
    }

    private val mCheckAnimator: ValueAnimator = ValueAnimator().apply {
        addUpdateListener { mCheckFraction = it.animatedValue as Float }
    }

    /**
     * Invalidating only on a real change avoids redraws when the animator repeats a value.
     */
    private var mCheckFraction: Float = 0F
        set(value) {
            if (field != value) {
                field = value
                invalidate()
            }
        }

    override fun bind(item: RootAdapter.ItemAbstract, focus: Boolean) {
        // Other item kinds leave every field untouched, including the base bind.
        if (item !is RootAdapter.Item) return

        val parent = item.parent

        when (parent) {
            is RootAdapter.ItemTitleMy -> {
                // Under ItemTitleMy, data 0 shows a bullet and any other value a close icon.
                mDrawableRes = if (item.data == 0) R.drawable.bullet else R.drawable.ic_close_white
            }
            is RootAdapter.ItemTitleList -> {
                mDrawableRes = R.drawable.bullet
            }
            is RootAdapter.ItemTitleTags, is RootAdapter.ItemTitleGenres -> {
                mDrawableRes = R.drawable.ic_done_white
            }
            else -> {
                mDrawableRes = -1
            }
        }

        // The helper icon appears only under ItemTitleMy: data that is itself an Item shows its
        // parent's icon, data 1 the filter icon, anything else nothing.
        if (item.parent is RootAdapter.ItemTitleMy) {
            val data = item.data
            if (data is RootAdapter.Item) {
                mHelperDrawableRes = data.parent.icon
            } else if (item.data == 1) {
                mHelperDrawableRes = R.drawable.ic_filter_variant
            } else {
                mHelperDrawableRes = -1
            }
        } else {
            mHelperDrawableRes = -1
        }

        enable = item.enable

        // Cancel first so a running animation from the previous binding cannot overwrite the
        // snapped value.
        mCheckAnimator.cancel()
        mCheckFraction = if (item.checked) 1F else 0F

        super.bind(item, focus)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        // Alpha runs from 0.7 to 1.0 of opaque with focus: fraction 0 gives 178, 0.5 gives 216, 1
        // gives 255.
        val alpha = (255 * (0.7F + 0.3F * mSelectedFraction)).toInt()
        mTextPaint.textSize = 20 * mDp
        mTextPaint.alpha = alpha

        // The baseline at (height + digit height) / 2 centres the text vertically, using the
        // height of "0" measured at 20dp.
        canvas.drawText(mText, 72 * mDp, ((height + mTextHeight20) / 2).toFloat(), mTextPaint)

        // The check icon is skipped at fraction 0; at fraction 0.5 with full focus its alpha is
        // 127.
        if (mDrawable != null && mCheckFraction > 0) {
            mDrawable!!.alpha = (alpha * mCheckFraction).toInt()
            mDrawable!!.draw(canvas)
        }

        if (mHelperDrawable != null) {
            mHelperDrawable!!.alpha = alpha
            mHelperDrawable!!.draw(canvas)
        }
    }
}
