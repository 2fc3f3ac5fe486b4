/*
 * Draws one RecyclerView title row: uppercase text, a base icon that cross-fades into an active
 * icon, and, when the title has child items, an arrow that rotates and grows as the row expands.
 * bind sets both fractions at once from the item's expanded and indicated flags. onExpanded and
 * onIndicated instead animate the fractions from their current values toward 0 or 1. Each fraction
 * setter invalidates the view, so onDraw repaints from the latest values. A click toggles the
 * title's expanded flag.
 */
package tv.zaltato.android.v2.ui.left.root

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View

import androidx.recyclerview.widget.RecyclerView

import tv.zaltato.android.R
import tv.zaltato.android.v2.utils.V2Helper

/**
 * Acts as its own click listener, so the whole 72dp row works as the expand toggle.
 */
class RootItemTitle @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : RootItemAbstract(context, attrs, defStyleAttr), View.OnClickListener {

    /**
     * Animates mExpandFraction between 0 and 1; each update goes through the setter, which
     * triggers a redraw.
     */
    private val mExpandAnimator = ValueAnimator().also {
        it.addUpdateListener { animation -> mExpandFraction = animation.animatedValue as Float }
    }
    private val mIndicateAnimator = ValueAnimator().also {
        it.addUpdateListener { animation -> mIndicateFraction = animation.animatedValue as Float }
    }
    /**
     * The arrow area is a 24dp square from x 248 to 272 and y 24 to 48, so its centre sits at y
     * 36, the middle of the 72dp row.
     */
    private val mRotateBounds = Rect(
        (248 * mDp).toInt(),
        (24 * mDp).toInt(),
        (272 * mDp).toInt(),
        (48 * mDp).toInt()
    )
    private var mDrawable: Drawable? = null
    /**
     * mutate keeps this arrow's alpha and bounds changes from reaching other users of the same
     * drawable resource.
     */
    private var mDrawableRotate: Drawable = V2Helper.getDrawable(context, R.drawable.ic_arrow_down)!!.mutate().also {
        it.bounds = mRotateBounds
    }
    private var mActiveDrawable: Drawable? = null
    private var mExpandFraction = 0f
        set(value) {
            // Skipping equal values avoids needless invalidate calls.
            if (field != value) {
                field = value
                invalidate()
            }
        }
    private var mIndicateFraction = 0f
        set(value) {
            if (field != value) {
                field = value
                invalidate()
            }
        }

    /**
     * Инициализция вида
     */
    init {
        // высота вида 72dp
        layoutParams = RecyclerView.LayoutParams(
            RecyclerView.LayoutParams.MATCH_PARENT,
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 72f, resources.displayMetrics)
                .toInt()
        )
        // клик по заголовку это вкл/выкл детвора
        setOnClickListener(this)
    }

    /**
     * Переключение вкл/выкл вложеных элементов
     */
    override fun onClick(v: View?) {
        mItem.let {
            (it as RootAdapter.ItemTitle).also { title ->
                if (title.childItems.size > 0) {
                    // Titles with no children ignore clicks; mItem must be an ItemTitle or the
                    // cast throws.
                    title.expanded = !title.expanded
                }
            }
        }
    }

    override fun onIndicated(indicate: Boolean) {
        mIndicateAnimator.cancel()
        // Starting from the current fraction lets a reversal mid-animation continue from where it
        // is instead of jumping.
        mIndicateAnimator.setFloatValues(mIndicateFraction, if (indicate) 1f else 0f)
        mIndicateAnimator.start()
    }

    override fun onExpanded(expand: Boolean) {
        mExpandAnimator.cancel()
        mExpandAnimator.setFloatValues(mExpandFraction, if (expand) 1f else 0f)
        mExpandAnimator.start()
    }

    // текст заголовка всегда в верхнем регистре
    override var mText: String
        get() = super.mText
        set(value) {
            // uppercase uses the invariant locale, so the stored text is upper case whatever the
            // device language.
            super.mText = value.uppercase()
        }

    private fun setMActiveDrawable(value: Drawable?) {
        mActiveDrawable = value
        mActiveDrawable?.also {
            // The icon is a 40dp square from 16 to 56, leaving 16dp above and below in the 72dp
            // row.
            it.setBounds(
                (16 * mDp).toInt(),
                (16 * mDp).toInt(),
                (56 * mDp).toInt(),
                (56 * mDp).toInt()
            )
        }
    }

    private fun setMDrawable(value: Drawable?) {
        mDrawable = value
        mDrawable?.also {
            it.setBounds(
                (16 * mDp).toInt(),
                (16 * mDp).toInt(),
                (56 * mDp).toInt(),
                (56 * mDp).toInt()
            )
        }
    }

    /**
     * Метод вызывается при отображении данных на вьюхе
     */
    override fun bind(item: RootAdapter.ItemAbstract, focus: Boolean) {
        (item as? RootAdapter.ItemTitle)?.also { title ->
            // иконка активного состояния
            setMActiveDrawable(V2Helper.getDrawable(context, title.activeIcon)!!.mutate())
            // иконка сдарта заголовка
            setMDrawable(V2Helper.getDrawable(context, title.icon)!!.mutate())
            // анимация возможно раскрыта
            mExpandAnimator.cancel()
            // The animators are cancelled first so an update still running from the item
            // previously bound to this recycled view cannot overwrite the value set here.
            mExpandFraction = if (title.expanded) 1f else 0f
            // нужно ли показывать иконку индикации
            mIndicateAnimator.cancel()
            mIndicateFraction = if (title.indicated) 1f else 0f
            super.bind(item, focus)
        } ?: throw ClassCastException("Что-то пошло не так")
    }

    /**
     * Отрисовка вида
     */
    override fun onDraw(canvas: Canvas) {
        // базовая отрисовка
        super.onDraw(canvas)
        // активное состояние
        val alpha = (255 * (0.7f + 0.3f * mSelectedFraction)).toInt()
        // текст заголовка
        mTextPaint.textSize = 24 * mDp
        // alpha ranges from 178 when mSelectedFraction is 0 to 255 when it is 1, and it scales the
        // text, both icons and the arrow.
        mTextPaint.alpha = alpha
        canvas.drawText(mText, 72 * mDp, (height + mTextHeight24) / 2f, mTextPaint)
        // иконка сдарта заголовка
        mDrawable?.also {
            // At mIndicateFraction 0.25 and alpha 255, the base icon draws at 191 and the active
            // icon at 63; each icon is skipped once it is fully hidden.
            if (mIndicateFraction < 1f) {
                it.alpha = (alpha * (1f - mIndicateFraction)).toInt()
                it.draw(canvas)
            }
        }
        // иконка активного состояния
        mActiveDrawable?.also {
            if (mIndicateFraction > 0) {
                it.alpha = (alpha * mIndicateFraction).toInt()
                it.draw(canvas)
            }
        }
        // если имеются вложенные эелементы
        with(mItem as RootAdapter.ItemTitle) {
            // The arrow is drawn only for titles that have children.
            if (childItems.size > 0) {
                if (mExpandFraction > 0f) {
                    // The arrow rotates about its own centre, up to 180 degrees at full expansion;
                    // save and restore run only while rotating, so the canvas is otherwise left
                    // untouched.
                    canvas.save()
                    canvas.rotate(
                        (180 * mExpandFraction),
                        mDrawableRotate.bounds.exactCenterX(),
                        mDrawableRotate.bounds.exactCenterY()
                    )
                }
                // стрелка раскрытия/закрытия вложенных элементов
                mDrawableRotate.alpha = alpha
                // Resetting the bounds from mRotateBounds on every frame keeps the inset below
                // from building up across draws.
                mDrawableRotate.bounds = mRotateBounds
                // A negative inset grows the arrow: at fraction 0.5 it adds 4dp per side, taking
                // 24dp to 32dp, and at 1 the arrow reaches 40dp.
                val dp = (-8 * mDp * mExpandFraction).toInt()
                mDrawableRotate.bounds.inset(dp, dp)
                mDrawableRotate.draw(canvas)
                if (mExpandFraction > 0f) {
                    canvas.restore()
                }
            }
        }
    }
}
