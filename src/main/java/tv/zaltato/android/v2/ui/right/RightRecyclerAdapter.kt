/*
 * Shows posters in a RecyclerView and animates their first appearance. Subclasses hold the data
 * behind the abstract getters and insert/remove hooks. The base class keeps its own item count,
 * mCount, which stays 0 until onShow publishes getCount() as an inserted range. After each data
 * change, the public wrappers copy getCount() into mCount. The selection setter pushes the
 * selected item's data to RightData and smooth-scrolls to it, using the recycler saved on attach
 * and cleared on detach.
 */
package tv.zaltato.android.v2.ui.right

import android.os.Handler
import android.os.Looper
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSmoothScroller
import androidx.recyclerview.widget.RecyclerView

/**
 * Адаптер отвечает за анимированное отображение постеров справа
 */

abstract class RightRecyclerAdapter : RecyclerView.Adapter<RightRecyclerAdapter.PostersHolder>() {

    /**
     * Selected adapter position, -1 for none. The setter ignores an unchanged value. It then
     * stores the new value and publishes the item's data to RightData.selectedPosterData, or null
     * when negative. Last, it smooth-scrolls to the position, clamped to 0, so setting -1 scrolls
     * to the first item.
     */
    protected var mSelectedItem = -1
        set(value) {
            if (value == field) {
                return
            }

            // Halts any scroll still running before the new smooth scroll is started.
            mRecycler?.stopScroll()
            field = value

            if (value < 0) {
                RightData.selectedPosterData = null
            } else {
                RightData.selectedPosterData = getDataFromPosition(value)
            }

            mRecycler?.apply {
                // return@apply leaves only this block, so the selection is already stored even
                // when no scroll happens.
                if (layoutManager !is LinearLayoutManager) return@apply

                LinearSmoothScroller(context)
                    .apply { targetPosition = if (value > 0) value else 0 }
                    .let {
                        (layoutManager as LinearLayoutManager).startSmoothScroll(it)
                    }
            }
        }
    /**
     * Set on attach and again when the show animation finishes. While it is false, getWidth
     * reports 0.
     */
    var mAttached: Boolean = false
        protected set
    private var mFocused: Boolean = false
    private var mRecycler: RecyclerView? = null
    /**
     * The count RecyclerView sees. It can lag behind getCount() until one of the wrappers below
     * refreshes it, and detaching resets it to 0.
     */
    private var mCount = 0
    /**
     * Width of the poster area, measured at the end of onShow.
     */
    private var mWidth = 0
    private var mHandler: Handler = Handler(Looper.getMainLooper())
    private val mAnimator = RightAnimator(true)

    /**
     * Rebinds every item outside firstPosition..lastPosition. For example, with 10 items, first 3
     * and last 5 notify ranges (0, 3) and (6, 4). A negative bound rebinds everything.
     */
    private fun notifyDataSetChangedExclude(firstPosition: Int, lastPosition: Int) {
        if (firstPosition >= 0 && lastPosition >= 0) {
            if (firstPosition > 0) {
                notifyItemRangeChanged(0, firstPosition)
            }
            if (lastPosition + 1 < itemCount) {
                notifyItemRangeChanged(
                    lastPosition + 1,
                    itemCount - lastPosition - 1
                )
            }
        } else {
            notifyDataSetChanged()
        }
    }

    /**
     * Возвращает данные элемента на позиции
     */
    abstract fun getDataFromPosition(position: Int): Any?

    abstract fun getCount(): Int

    /**
     * Вытавскивает данные на позиции
     * Сдвигает на место удаляемого элемента следующие элементы
     * Устанавливает валидное значение выбранной позиции
     * НЕ ТРОГАЕТ ОТРИСОВКУ
     */
    abstract fun removeItem(pos: Int)

    /**
     * Вставляет объект на позиции.
     * Сдвигает с этой позиции на правую
     * Ничего не трогает еще, в частности, кол-во элементов, чтобы при необходимости заранее заготовить данные
     */
    protected abstract fun preInsertItem(data : Any): Int

    /**
     * Заполняет пустой объект фильмом.
     */
    protected abstract fun insertItem(data : Any, pos: Int)

    /**
     * Holder whose container shows exactly one Poster as its first child. Assigning poster swaps
     * that child in place.
     */
    class PostersHolder(
        private val viewGroup: ViewGroup,
    ): RecyclerView.ViewHolder(viewGroup) {
        // Starts as the container's first child. Assigning null leaves the container empty and
        // fades it out with alpha 0.
        var poster: Poster? = viewGroup.getChildAt(0) as Poster
            set(value) {
                field?.let { viewGroup.removeView(it) }
                field = value
                value?.let {
                    viewGroup.alpha = 1f
                    it.alpha = 1F
                    // A view can have only one parent, so a poster still held by another container
                    // is detached before addView.
                    (it.parent as? ViewGroup)?.removeView(it)
                    // Clears any other child so the new poster is the only one.
                    viewGroup.removeAllViews()
                    viewGroup.addView(it)
                    // Places the poster at the container's origin.
                    it.x = 0F
                    it.y = 0F
                } ?: let { viewGroup.alpha = 0f }
            }
    }

    /**
     * Returns mCount rather than getCount(), so data the subclass adds stays hidden until mCount
     * is refreshed.
     */
    override fun getItemCount(): Int {
        return mCount
    }

    abstract override fun onBindViewHolder(holder: PostersHolder, position: Int)

    abstract override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PostersHolder

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        mAttached = true
        mRecycler = recyclerView
    }

    /**
     * Resets the stackFromEnd flag that onShow may set. It also clears the count, so a later
     * attach starts empty and onShow can animate the insertion again.
     */
    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        (recyclerView.layoutManager as LinearLayoutManager).stackFromEnd = false
        super.onDetachedFromRecyclerView(recyclerView)
        mAttached = false
        mCount = 0
        notifyDataSetChanged()
        mRecycler = null
    }

    /**
     * Задает выбранное состояние указанного элемента.
     */
    abstract fun setSelected(holder: RecyclerView.ViewHolder?, state: Boolean)

    /**
     * Does nothing when state is false. Otherwise it installs mAnimator in show mode and, on a
     * later main-loop pass, inserts all getCount() items. Once those animations finish, it marks
     * the adapter attached, leaves show mode and runs postAnimation. After any remaining
     * animations it measures mWidth. mRecycler must be attached before this call.
     */
    fun onShow(state: Boolean, postAnimation: (()-> Unit)? = null) {
        if (state) {
            mRecycler!!.itemAnimator = mAnimator
            mAnimator.showMode = true
            mHandler.post(object : Runnable {
                override fun run() {
                    mCount = getCount()
                    notifyItemRangeInserted(0, mCount)
                    // The second post lets the insertion be processed before the finished-listener
                    // is registered.
                    mHandler.post(object : Runnable {
                        override fun run() {
                            if (mRecycler?.itemAnimator != null) {
                                mRecycler?.itemAnimator?.isRunning(
                                    object : RecyclerView.ItemAnimator.ItemAnimatorFinishedListener {
                                        override fun onAnimationsFinished() {
                                            mAttached = true
                                            mAnimator.showMode = false
                                            postAnimation?.invoke()
                                            val layoutManager = mRecycler?.layoutManager

                                            // Получаем ширину области для отрисовки постеров
                                            mRecycler?.let { recycler ->
                                                val w = recycler.width
                                                if (layoutManager !is LinearLayoutManager) {
                                                    // This return leaves onAnimationsFinished, so mWidth
                                                    // keeps its previous value.
                                                    return
                                                }
                                                layoutManager.let { lm ->
                                                    mRecycler?.itemAnimator?.isRunning(object : RecyclerView.ItemAnimator.ItemAnimatorFinishedListener {
                                                        override fun onAnimationsFinished() {
                                                            mCount = getCount()
                                                            if (mCount == 0) {
                                                                mWidth = 0
                                                            } else {
                                                                // If the last item is fully visible, the width is
                                                                // the recycler width minus that item's x. For
                                                                // example, 1000 - 700 = 300.
                                                                mWidth = if (lm.findLastCompletelyVisibleItemPosition() == mCount - 1) {
                                                                    // Последний элемент виден полностью
                                                                    (mRecycler?.width ?: 0) - (lm.findViewByPosition(lm.findLastCompletelyVisibleItemPosition())?.x?.toInt() ?: 0)
                                                                } else {
                                                                    // Otherwise the posters overflow, so the list
                                                                    // returns to the start and the full recycler width
                                                                    // is used.
                                                                    lm.scrollToPosition(0)
                                                                    lm.stackFromEnd = true // Чтобы якорь был снизу
                                                                    w
                                                                }
                                                            }
                                                        }
                                                    })
                                                }
                                            }
                                        }
                                    })
                            }
                        }
                    })
                }
            })
        }
    }

    /**
     * Reads 0 until attached, even if a width was measured before.
     */
    fun getWidth(): Float {
        return if (mAttached) mWidth.toFloat() else 0f
    }

    /**
     * Moves the selection right within mCount and reports whether it moved. From -1 it goes to 0;
     * with 3 items, 2 stays put and returns false.
     */
    fun selectNext(): Boolean {
        if (mSelectedItem + 1 < mCount) {
            mSelectedItem += 1
            return true
        }
        return false
    }

    /**
     * Moves the selection left. It returns false at 0 and also at -1.
     */
    fun selectPrev(): Boolean {
        if (mSelectedItem > 0) {
            mSelectedItem -= 1
            return true
        }
        return false
    }

    /**
     * Losing focus clears the selection. Gaining focus with x_ >= 0 selects the child under x_ at
     * mid-height, and otherwise falls back to 0. Every branch returns true.
     */
    fun setFocused(state: Boolean, x_: Float = -1F): Boolean {
        mFocused = state
        if (!state) {
            mSelectedItem = -1
        }
        else {
            if (x_ >= 0 && mCount > 0) {
                val i = mRecycler?.findChildViewUnder(x_, (mRecycler?.height ?: 0) / 2F)
                if (i != null) {
                    // getChildAdapterPosition can return -1 for a child that has no adapter
                    // position, and that value clears the selection.
                    mSelectedItem = mRecycler!!.getChildAdapterPosition(i)
                    return true
                }
            }
            mSelectedItem = 0
        }
        return true
    }

    fun isFocused(): Boolean { return mFocused }

    /**
     * Only changes data and mCount. Redrawing is left to the caller, for example through
     * notifyItemRemoveAndInsert.
     */
    fun remove(pos: Int): Int {
        removeItem(pos)
        mCount = getCount()
        return pos
    }

    /**
     * Reserves a slot and refreshes mCount, and returns the slot position for the later insert
     * call.
     */
    fun preInsert(data : Any): Int {
        val pos = preInsertItem(data)
        mCount = getCount()
        return pos
    }

    /**
     * Fills the slot reserved by preInsert, then rebinds it so the filled item is drawn.
     */
    fun insert(data: Any, pos: Int) {
        insertItem(data, pos)
        notifyItemChanged(pos)
    }

    /**
     * Refreshes the count first so RecyclerView sees the size that matches both notifications, for
     * example moving an item from 5 to 0.
     */
    fun notifyItemRemoveAndInsert(removePosition: Int, insertPosition: Int) {
        mCount = getCount()
        notifyItemRemoved(removePosition)
        notifyItemInserted(insertPosition)
    }

    val selectedPosition: Int get() { return mSelectedItem }
    /**
     * Horizontal centre of the selected item's view. It is -1 when nothing is selected or that
     * item has no view laid out.
     */
    val focusX: Float get() { return mRecycler?.findViewHolderForAdapterPosition(mSelectedItem)?.itemView?.let { it.x + (it.width/2) } ?: -1F }
}
