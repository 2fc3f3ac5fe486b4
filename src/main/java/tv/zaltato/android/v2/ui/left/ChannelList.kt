/*
 * Shows the channel list as a vertical RecyclerView that paints a highlight bar behind the focused
 * row and moves that bar, and the list under it, as focus changes by D-pad, adapter callbacks or
 * list rebuilds. Adapter callbacks (onChangePosition, onMakeList) and key handlers update
 * mPosition and mItemsCount, then call scrollToPosition. That call computes where the bar should
 * sit and sets or animates mFocusOffset, whose setter rebuilds mRectF for draw. mOpen decides
 * whether moves animate, and ThumbsService pushes thumbnail and progress refreshes through
 * updateThumbs, which always runs its work on the main looper. A leftward horizontal swipe closes
 * the panel through Navigator.
 */
package tv.zaltato.android.v2.ui.left

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.util.TypedValue
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.ViewConfiguration
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import com.google.android.material.snackbar.Snackbar
import java.lang.ref.WeakReference
import kotlin.math.abs
import tv.zaltato.android.AppSingleton
import tv.zaltato.android.R
import tv.zaltato.android.data.Data
import tv.zaltato.android.v2.Navigator
import tv.zaltato.android.v2.data.ThumbsService
import tv.zaltato.android.v2.utils.AnimUtils
import tv.zaltato.android.v2.utils.MyObservable

class ChannelList @JvmOverloads constructor(
  context: Context,
  attrs: AttributeSet? = null,
  defStyleAttr: Int = 0
  ): RecyclerView(context, attrs, defStyleAttr), ChannelListAdapter.Listener, ThumbsService.OnUpdateListener {
  /**
   * Full hover colour. mFocusFraction scales only its alpha when building the paint colour.
   */
  private val mFocusColor : Int
  private val mRectF : RectF
  private val mRectFClip : RectF
  private val mPaint : Paint
  /**
   * Row height in pixels assumed by all offset math, scaled by screen density: at density 2 it is
   * 288 px.
   */
  private val mItemHeight : Float
  private val mObserver = MyObservable<ChannelListObserver>()
  private val mFocusAnimator : ValueAnimator
  private val mFocusSetterAnimator : ValueAnimator
  private var mItemsCount : Int = 0
  /**
   * Unlike mFocusOffset, assigning the same height still rebuilds the rect.
   */
  private var mFocusHeight : Float = 0f
    set(value) {
      field = value
      updateFocusRect()
    }
  /**
   * Top y of the highlight bar inside this view. It is driven directly or by mFocusSetterAnimator.
   */
  private var mFocusOffset : Int = 0
    set(value) {
      if(field != value) {
        field = value
        updateFocusRect()
      }
    }
  /**
   * Adapter index of the focused row. It stays -1 until the adapter reports a position.
   */
  private var mPosition : Int = 0
  var mMinimalFraction : Float = 0f
    set(value) {
      if(value != field) {
        field = value
        mObserver.notifyObservers(ChannelMinimalFractionEvent(this, value))
      }
    }
  var mCompactFraction : Float = 0f
    set(value) {
      if(value != field) {
        field = value
        mObserver.notifyObservers(ChannelCompactFractionEvent(this, value))
        invalidate()
      }
    }
  var mFocusFraction : Float = 0f
    set(value) {
      if(field != value) {
        field = value
        // Fades the bar by alpha only. A hover alpha of 200 at fraction 0.5 gives alpha 100 with
        // the same RGB.
        mPaint.color = Color.argb((Color.alpha(mFocusColor)*value).toInt(), Color.red(mFocusColor), Color.green(mFocusColor), Color.blue(mFocusColor))
        invalidate()
      }
    }
  var mFocused : Boolean = false
    set(value) {
      if(value != field) {
        field = value
        if(value) {
          // The bar height comes from the row's laid-out view. If that row is not bound yet, the
          // previous height is kept, which starts at 0.
          val height = findViewHolderForAdapterPosition(mPosition)?.itemView?.height ?: -1
          if(height > 0) {
            mFocusHeight = height.toFloat()
          }
        }
        // The adapter is told of focus and the highlighted row. Losing focus passes -1 so no row
        // stays highlighted.
        if(getAdapter() is ChannelListAdapter) {
          (getAdapter() as ChannelListAdapter).focused = value
          (getAdapter() as ChannelListAdapter).highlight(if(value) mPosition else -1)
        }
        AnimUtils.animateFraction(mFocusAnimator, mFocusFraction, value)
        invalidate()
      }
    }
  /**
   * Only stores the flag. Drawing follows mCompactFraction instead.
   */
  var compact: Boolean = false
    set(value) {
      if (value != field) {
        field = value
      }
    }
  private val mRightFull: Float
  private val mRightCompact: Float

  init {
    mFocusColor = ContextCompat.getColor(context, R.color.hover)
    mRectF = RectF()
    mRectFClip = RectF()
    mPaint = Paint()
    Paint().apply {
      color = ContextCompat.getColor(context, R.color.blue_grey_700)
    }
    mItemHeight = 144 * AppSingleton.getDensity()
    mFocusAnimator = ValueAnimator()
    mFocusSetterAnimator = ValueAnimator()

    setHasFixedSize(true)
    // Each animation frame sets mFocusFraction, whose setter recolours mPaint and redraws.
    mFocusAnimator.addUpdateListener { mFocusFraction = it.animatedValue as Float }
    mFocusSetterAnimator.duration = 100
    mFocusSetterAnimator.addUpdateListener { mFocusOffset = it.animatedValue as Int }
    // The paint starts fully transparent, so no bar shows until focus fades it in.
    mPaint.color = 0
    // Right edges of the bar in full and compact layouts, as fixed dp converted to pixels.
    mRightFull = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 912f, resources.displayMetrics)
    mRightCompact = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 192f, resources.displayMetrics)
    mPosition = -1
  }

  private fun updateFocusRect() {
    // The rect spans the full width here. draw overwrites its right edge on every frame.
    mRectF.set(0f, mFocusOffset.toFloat(), width.toFloat(), (mFocusOffset + mFocusHeight))
    invalidate()
  }

  /**
   * The cast requires a ChannelListAdapter to be set. With mOpen now false, scrollToPosition jumps
   * rather than animates.
   */
  fun onClose() {
    mOpen = false
    (getAdapter() as ChannelListAdapter).apply {
      if(selectedPosition >= 0) {
        mPosition = selectedPosition
        scrollToPosition(false)
      }
    }
  }

  fun onOpen() {
    mOpen = true
  }

  fun onPostOpen() {
    ThumbsService.active = true
  }

  /**
   * Also drops any thumb updates that updateThumbs has queued on mHandler.
   */
  fun onPreClose() {
    ThumbsService.active = false
    mHandler.removeCallbacksAndMessages(null)
  }

  private var mOpen = false
  /**
   * When the panel is open and the list idle, visible items are updated in place and only
   * off-screen ranges are rebound. Otherwise the whole data set is invalidated.
   */
  private var mNext = false
    set(value) {
      if(value != field) {
        field = value
        (adapter as? ChannelListAdapter)?.setNext(value)
        if(mOpen && scrollState == RecyclerView.SCROLL_STATE_IDLE && layoutManager is LinearLayoutManager) {
          val mgr = layoutManager as LinearLayoutManager
          val first = mgr.findFirstVisibleItemPosition()
          val last = mgr.findLastVisibleItemPosition()
          for(i in first..last) {
            (mgr.findViewByPosition(i) as? ChannelListItem)?.setNext(value)
          }
          if (first > 0) adapter?.notifyItemRangeChanged(0, first)
          // Rebinds rows below the visible window. The count is the number of items after last.
          if (last < (adapter?.itemCount ?: 0)) adapter?.notifyItemRangeChanged(last + 1, adapter!!.itemCount - last - 1)
        } else {
          adapter?.notifyDataSetChanged()
        }
      }
    }
  /**
   * Bound to the looper of the constructing thread. updateThumbs reposts off-main-thread calls
   * here.
   */
  private val mHandler = Handler()

  override fun draw(canvas: Canvas) {
    // The canvas is first clipped to the full-width right edge. Then the bar's right edge is
    // interpolated by mCompactFraction: at fraction 0.5 and density 1 it ends at 192 + 720 × 0.5 =
    // 552 px.
    mRectFClip.set(canvas.clipBounds)
    mRectFClip.right = mRightFull
    canvas.clipRect(mRectFClip)
    mRectFClip.right = mRightCompact + (mRightFull - mRightCompact)*mCompactFraction
    mRectF.right = mRectFClip.right
    // The bar is painted before super.draw so rows render on top of it.
    canvas.drawRect(mRectF, mPaint)
    super.draw(canvas)
  }

  override fun onAttachedToWindow() {
    // The service holds one listener, so the most recently attached list receives updates. Detach
    // clears it.
    ThumbsService.onUpdateListener = this
    super.onAttachedToWindow()
  }

  override fun onDetachedFromWindow() {
    ThumbsService.onUpdateListener = null
    super.onDetachedFromWindow()
  }

  private var interceptState: Int = -1
  private var interceptX : Float = 0f
  private var interceptY : Float = 0f
  /**
   * Five times the system touch slop, so only clearly directed drags are classified.
   */
  private val slope: Int = ViewConfiguration.get(context).scaledTouchSlop * 5

  override fun onInterceptTouchEvent(e: MotionEvent): Boolean {
    // The direction of a gesture is decided once, when it first leaves the touch slop
    when(e.action) {
      MotionEvent.ACTION_DOWN -> {
        // Each new gesture resets the decision and records its start point in screen coordinates.
        interceptState = -1
        interceptX = e.rawX
        interceptY = e.rawY
      }
      MotionEvent.ACTION_MOVE -> {
        if(interceptState == -1) {
          val dX = interceptX - e.rawX
          val dY = interceptY - e.rawY
          if(abs(dX) > slope || abs(dY) > slope) {
            // A horizontal drag with the finger moving left (dX > 0) hides the panel and claims
            // the gesture. Rightward drags and vertical drags (state 0) fall through to normal
            // RecyclerView handling.
            if (abs(dX) > abs(dY)) {
              interceptState = 1
              if (dX > 0) {
                Navigator.instance.showLeft(false)
                return true
              }
            } else {
              interceptState = 0
            }
          }
        }
      }
    }
    return super.onInterceptTouchEvent(e)
  }

  override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
    return when (keyCode) {
      KeyEvent.KEYCODE_PROG_YELLOW -> {
        // Only the first press toggles the favourite, so holding the key does not flip it
        // repeatedly.
        if (event.repeatCount == 0) onClickFav(mPosition)
        true
      }
      KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> {
        // Tracking is required for onKeyLongPress to fire. A long press toggles the favourite
        // there, and a short press clicks in onKeyUp.
        if (event.repeatCount == 0) event.startTracking()
        true
      }
      KeyEvent.KEYCODE_DPAD_DOWN -> {
        val repeat = event.repeatCount > 0
        var moved = false
        if (mPosition + 1 < mItemsCount) {
          mPosition += 1
          // The first press smooth-scrolls when open. Auto-repeat passes immediately = false and
          // jumps, so a held key keeps up.
          scrollToPosition(!repeat)
          moved = true
        }
        if(moved) {
          (adapter as ChannelListAdapter?)?.highlight(mPosition)
        }
        // At the last row this returns false, so the key is not consumed and focus handling can
        // continue elsewhere.
        moved
      }
      KeyEvent.KEYCODE_DPAD_UP -> {
        val repeat = event.repeatCount > 0
        var moved = false
        if(mPosition - 1 >= 0) {
          mPosition -= 1
          scrollToPosition(!repeat)
          moved = true
        }
        if(moved) {
          (adapter as ChannelListAdapter?)?.highlight(mPosition)
        }
        moved
      }
      else -> super.onKeyDown(keyCode, event)
    }
  }

  override fun onKeyLongPress(keyCode: Int, event: KeyEvent): Boolean {
    return if (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
      if(onClickFav(mPosition)) {
        true
      } else {
        super.onKeyLongPress(keyCode, event)
      }
    } else {
      super.onKeyLongPress(keyCode, event)
    }
  }

  override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
    return when(keyCode) {
      KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> {
        // A canceled press or one already handled as a long press must not also click the row.
        if (!event.isCanceled && !event.isLongPress) {
          findViewHolderForAdapterPosition(mPosition)?.itemView?.callOnClick()
        }
        true
      }
      KeyEvent.KEYCODE_DPAD_DOWN,
      KeyEvent.KEYCODE_DPAD_UP -> {
        // Consumed to match onKeyDown, which consumes these keys while moving.
        true
      }
      else -> super.onKeyUp(keyCode, event)
    }
  }

  override fun onSizeChanged(w: Int, h: Int, ow: Int, oh: Int) {
    super.onSizeChanged(w, h, ow, oh)
    // Bar offsets depend on the view height, so they are recomputed after a resize.
    scrollToPosition()
  }

  override fun setAdapter(adapter: Adapter<*>?) {
    // The old adapter stops reporting to this view before the new one is attached.
    if(getAdapter() is ChannelListAdapter) {
      (getAdapter() as ChannelListAdapter).listener = null
    }
    super.setAdapter(adapter)
    if(adapter is ChannelListAdapter) {
      adapter.listener = this
      // An empty list is reported as a count of 1.
      onChangePosition(adapter.selectedPosition, if (adapter.items.size>0) adapter.items.size else 1)
      adapter.setNext(mNext)
    }
  }

  fun setNext(value: Boolean) {
    mNext = value
  }

  interface ChannelListObserver {
    fun onMinimalFraction(fraction: Float)
    fun onCompactFraction(fraction: Float)
  }



  fun regObserver(observer: ChannelListObserver) {
    mObserver.registerObserver(observer)
  }

  fun unRegObserver(observer: ChannelListObserver) {
    mObserver.unregisterObserver(observer)
  }

  override fun onChangePosition(newPosition: Int, count: Int) {
    mItemsCount = count
    mPosition = newPosition
    // Posted so that highlighting and scrolling run after pending layout, when view holders for
    // mPosition exist.
    post(ChannelFocusUpdateRunnable(this))
  }

  private class ChannelFocusUpdateRunnable(channelList: ChannelList) : Runnable{
    /**
     * A weak reference keeps a queued runnable from holding the view after it is discarded.
     */
    private val wChannelList = WeakReference(channelList)

    override fun run() {
      wChannelList.get()?.let { channelList ->
        (channelList.adapter as ChannelListAdapter?)?.let {
          it.highlight(channelList.mPosition)
        }
        // Setting focus measures the row height and fades the bar in. It then positions the bar.
        channelList.mFocused = true
        channelList.scrollToPosition()
      }
    }
  }

  /**
   * Returns true only if a channel exists at position. The message is chosen by item.fav as read
   * after toggleFavorite.
   */
  override fun onClickFav(position: Int): Boolean {
    Data.getInstance().getChannelByPosition(position)?.let { item ->
      Data.getInstance().toggleFavorite(position)
      findViewHolderForAdapterPosition(position)?.itemView?.invalidate()
      Snackbar.make(this, resources.getString(if (item.fav) R.string.add_fav else R.string.del_fav, item.title), Snackbar.LENGTH_LONG).show()
      return true
    }
    return false
  }

  override fun onMakeList(begin: Boolean, position: Int, count: Int) {
    // A list rebuild fades the view out at the start. At the end it restores focus and fades back
    // in.
    if(begin) {
      animate().alpha(0f).setDuration(150).start()
    } else {
      mItemsCount = count
      mPosition = position
      scrollToPosition(immediately = false)
      animate().alpha(1f).setDuration(300).start()
    }
  }

  private var mLastScrollPosition : Int = 0

  private fun scrollToPosition(
    immediately: Boolean = true,
    position: Int = mPosition,
    count: Int = mItemsCount
  ) {
    stopScroll()
    mFocusSetterAnimator.cancel()
    // Extent is the visible height and range is the total content height. The first branch runs
    // only when content overflows the view.
    val range = computeVerticalScrollExtent()
    val scroll = computeVerticalScrollRange()
    val smooth = mOpen
    var barDuration = 150L
    if(range < scroll) {
      // For height 1000, row 100 and count 12: position 0 → 0, position 1 → 100, position 5 → 700
      // / 10 × 4 + 100 = 380, position 10 → 800, and position 11 → 900. This keeps the bar spread
      // across the view between its ends.
      val targetOffset = when {
        position < 1 -> 0
        position >= count - 1 -> (height - mItemHeight).toInt()
        position < count - 2 -> ((height - mItemHeight * 3) / (count - 2) * (position - 1) + mItemHeight).toInt()
        else -> (height - mItemHeight * 2).toInt()
      }
      val dy = abs(targetOffset - mFocusOffset)
      // Bar animation time scales with distance, capped at 150 ms. A move of 50 px with 100 px
      // rows takes 75 ms.
      if(dy >= mItemHeight) barDuration = 150 else barDuration = ((dy.toFloat() / mItemHeight) * 150).toLong()
      if(dy == 0) {
        // Even with no move, the rect is rebuilt because mFocusHeight may have changed.
        updateFocusRect()
      } else {
        // A closed panel jumps the bar without animation.
        if(!smooth) {
          mFocusOffset = targetOffset
        } else {
          mFocusSetterAnimator.apply {
            duration = barDuration
            setIntValues(mFocusOffset, targetOffset)
            start()
          }
        }
      }
      // The list smooth-scrolls only when open and asked for an immediate move. Otherwise the row
      // is placed at targetOffset at once.
      if(smooth && immediately) {
        val scroller : RecyclerView.SmoothScroller = ChannelSmoothScroller(this, position, targetOffset, context, targetOffset)
        // -1 (no position yet) is clamped to the first row.
        scroller.targetPosition = if (position > 0) position else 0
        if(layoutManager is LinearLayoutManager) {
          (layoutManager as LinearLayoutManager?)?.startSmoothScroll(scroller)
        }
        if(layoutManager is StaggeredGridLayoutManager) {
          (layoutManager as StaggeredGridLayoutManager?)?.startSmoothScroll(scroller)
        }
      } else {
        if(layoutManager is LinearLayoutManager) {
          (layoutManager as LinearLayoutManager?)?.scrollToPositionWithOffset(if (position > 0) position else 0, targetOffset)
        }
        if(layoutManager is StaggeredGridLayoutManager) {
          (layoutManager as StaggeredGridLayoutManager?)?.scrollToPositionWithOffset(if (position > 0) position else 0, targetOffset)
        }
      }
    } else {
      // When all rows fit, the bar sits at the row's own top. Position 3 with 288 px rows gives
      // 864.
      val targetOffset = if(position > 0) (position * mItemHeight).toInt() else 0
      val dy = abs(targetOffset - mFocusOffset)
      if(dy >= mItemHeight) barDuration = 150 else barDuration = ((dy.toFloat() / mItemHeight) * 150).toLong()
      if(dy == 0) {
        updateFocusRect()
      } else {
        if(!smooth) {
          mFocusOffset = targetOffset
        } else {
          mFocusSetterAnimator.apply {
            duration = barDuration
            setIntValues(mFocusOffset, targetOffset)
            start()
          }
        }
      }
    }
    mLastScrollPosition = position
  }

  override fun updateThumbs(type: Int) {
    // Calls from other threads are reposted to mHandler and return at once.
    if(Looper.getMainLooper() !== Looper.myLooper()) {
      mHandler.post(ChannelThumbsUpdateRunnable(this@ChannelList, type))
      return
    }
    if(mOpen && scrollState == RecyclerView.SCROLL_STATE_IDLE && layoutManager is LinearLayoutManager) {
      val mgr = layoutManager as LinearLayoutManager
      val first = mgr.findFirstVisibleItemPosition()
      val last = mgr.findLastVisibleItemPosition()
      var delay = 0L
      for(i in first..last) {
        val view = mgr.findViewByPosition(i)
        // type 1 refreshes thumbnails, 2 refreshes progress, and 3 does both.
        if(type == 1 || type == 3) {
          (view as? ChannelListItem)?.updateThumb(delay)
        }
        if(type == 2 || type == 3) {
          (view as? ChannelListItem)?.updateProgress()
        }
        // Each visible row's thumb update is delayed 25 ms more than the previous one, staggering
        // the refresh.
        delay += 25L
      }
      if (first > 0) adapter?.notifyItemRangeChanged(0, first)
      // last is -1 when nothing is visible, and the guard skips the rebind then.
      if (last >= 0 && last < (adapter?.itemCount ?: 0)) adapter?.notifyItemRangeChanged(last + 1, adapter!!.itemCount - last - 1)
    } else {
      // When the panel is closed or the list is scrolling, every row is rebound instead.
      adapter?.notifyItemRangeChanged(0, adapter!!.itemCount)
    }
  }
}
