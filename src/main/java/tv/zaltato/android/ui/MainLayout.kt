/*
 * Root frame of the playback screen. It places the left channel panels (root strip plus list), the
 * EPG info, the info bar, the player controls and an optional right panel, and slides the left
 * panels with translations driven by fractions it observes from ScreenState. Key presses and touch
 * gestures become channel switches, seeks, aspect-ratio changes or ScreenState.show calls.
 * ScreenState calls back into requestScreen to reveal a section, and the caller's callback runs
 * after that view's next pre-draw plus one post. The view is its own LifecycleOwner: it starts on
 * attach and is destroyed on detach, so observers registered on attach are tied to its time in the
 * window.
 */
package tv.zaltato.android.ui

import android.animation.ValueAnimator
import android.os.Build
import android.os.Handler
import android.view.GestureDetector
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.widget.Toast

import androidx.core.view.OneShotPreDrawListener
import androidx.core.view.children
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry

import anim.SmoothValue

import com.google.android.material.snackbar.Snackbar

import appcore.AppConfig
import appcore.AspectRatio as AspectMode
import appcore.ProgressProvider

import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import kotlin.math.abs
import kotlin.math.roundToInt

import navigation.ControlLockView
import navigation.DoubleKeyDetector
import navigation.ScreenState

import player.ChildLock

import tv.zaltato.android.R
import tv.zaltato.android.internal.Auth
import tv.zaltato.android.internal.Epg
import tv.zaltato.android.internal.Playlist
import tv.zaltato.android.ui.epg.EpgInfoLayout
import tv.zaltato.android.ui.infobar.InfoBar
import tv.zaltato.android.ui.left.list.ChannelList
import tv.zaltato.android.ui.left.list.ChannelListView
import tv.zaltato.android.ui.left.root.LeftRootView
import tv.zaltato.android.ui.player.PlayerLayout
import tv.zaltato.android.ui.right.UiRightLayout
import tv.zaltato.android.ui.views.PlayerView

/**
 * As ScreenState.Host it receives requestScreen and checkChannelsView from ScreenState. As
 * DoubleKeyDetector.Listener it gets onNavigationKey for a single left/right press and onRemoteKey
 * for a quick second press, both driven by keyEventHandler in onKeyDown.
 */
class MainLayout @kotlin.jvm.JvmOverloads constructor(context: android.content.Context, attrs: android.util.AttributeSet)
  : android.widget.FrameLayout(context, attrs), Epg.Observer, View.OnClickListener, LifecycleOwner, ScreenState.Host, DoubleKeyDetector.Listener {

  /**
   * Child views are bound by id once inflation ends and every panel starts GONE. The lateinit
   * fields must therefore be set here before any measure, layout or key handling touches them.
   */
  override public fun onFinishInflate() {
    super.onFinishInflate()

    channelsView = findViewById<tv.zaltato.android.ui.left.list.ChannelListView>(tv.zaltato.android.R.id.listView)
    leftRootView = findViewById<LeftRootView>(tv.zaltato.android.R.id.leftRoot)
    infoBar = findViewById<tv.zaltato.android.ui.infobar.InfoBar>(tv.zaltato.android.R.id.infoBar)
    rightLayout = findViewById<tv.zaltato.android.ui.right.UiRightLayout>(tv.zaltato.android.R.id.rightUi)
    rightLayout?.visibility = View.GONE
    epgInfoLayout = findViewById<tv.zaltato.android.ui.epg.EpgInfoLayout>(tv.zaltato.android.R.id.epgInfo)

    // Records the XML width as the list's default before onMeasure caps the list with setMaxWidth.
    channelsView.setDefaultWidth(channelsView.layoutParams.width)
    channelsView.list.epgInfo = epgInfoLayout

    channelsView.visibility = View.GONE
    leftRootView.visibility = View.GONE
    epgInfoLayout?.visibility = View.GONE

    playerLayout = findViewById<tv.zaltato.android.ui.player.PlayerLayout>(tv.zaltato.android.R.id.playerLayout).also {
      it.visibility = View.GONE
      // The player controls report their open fraction here, which feeds bottomFraction and, with
      // it, whether the info bar is enabled.
      it.onOpenFraction = { value -> setOpenBottomFraction(value) }
    }
  }

  override public fun onAttachedToWindow() {
    playerLayout.clickListener = this
    Epg.epgMode = false
    ChildLock.playerView?.applyZoom(-1, epgFraction)

    // Moves this view's lifecycle to STARTED before the observe calls below, so observers bound to
    // it are live while attached; onDetachedFromWindow sends ON_DESTROY.
    lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_START)

    super.onAttachedToWindow()

    ScreenState.host = this
    // The left fraction slides the channel panels; the right and player fractions only trigger a
    // re-translation.
    ScreenState.left.fraction.observe(this) { setOpenLeftFraction(it) }
    ScreenState.right.fraction.observe(this) { updateTranslations() }
    ScreenState.player.fraction.observe(this) { updateTranslations() }

    Epg.registerObserver(this)

    // Takes focus itself only in non-touch (remote) mode with no section open, so D-pad keys
    // arrive at onKeyDown.
    if (!isInTouchMode && ScreenState.section == ScreenState.Section.NONE) {
      requestFocus()
    }
  }

  override public fun onDetachedFromWindow() {
    playerLayout.clickListener = null
    // Clears the host only if it still points at this view, so a newer host that registered in the
    // meantime is kept.
    if (ScreenState.host === this) {
      ScreenState.host = null
    }
    lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    try {
      // Any exception from unregistering is swallowed so detaching still reaches super.
      Epg.unregisterObserver(this)

    } catch (ignored: Exception) {
    }
    super.onDetachedFromWindow()
  }

  override public fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
    super.onSizeChanged(w, h, oldw, oldh)
  }

  override public fun onFocusChanged(gainFocus: Boolean, direction: Int, previouslyFocusedRect: android.graphics.Rect?) {
    super.onFocusChanged(gainFocus, direction, previouslyFocusedRect)
  }

  override public fun dispatchKeyEvent(event: KeyEvent): Boolean {
    // Any key restarts the player controls' auto-hide countdown before normal dispatch.
    playerLayout.resetAutoHideTimer()
    return super.dispatchKeyEvent(event)
  }

  override public fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
    // If this layout holds focus while a section is open, the key only moves focus into that
    // section's view and is consumed.
    if (isFocused) {
      val section = ScreenState.section


      if (section != ScreenState.Section.NONE) {
        when (section) {
          ScreenState.Section.LEFT -> {
            channelsView.requestFocus()
            return true
          }
          ScreenState.Section.RIGHT -> {
            rightLayout?.requestFocus()
            return true
          }
          ScreenState.Section.PLAYER -> {
            playerLayout.requestFocus()
            return true
          }
          else -> {}
        }
      }
    }

    // A key different from the last one cancels any pending delayed navigation and resets
    // lastTime, so the new key starts a fresh double-press window.
    if (keyEventHandler.lastKeyCode != event.keyCode) {
      keyEventHandler.scope.coroutineContext.cancelChildren()
      keyEventHandler.lastTime = 0L
    }

    // left/right: a single press navigates after the timeout, a quick second press seeks
    if (keyEventHandler.keyCodes.contains(event.keyCode)) {
      keyEventHandler.lastKeyCode = event.keyCode
      // With timeout T, a press at time 0 launches a job that calls onNavigationKey after T. A
      // second press before T has passed cancels that job and calls onRemoteKey (a seek). Because
      // lastTime is updated on both paths, further quick presses keep seeking.
      if (System.currentTimeMillis() - keyEventHandler.lastTime > keyEventHandler.timeout)
        keyEventHandler.scope.launch {
          delay(keyEventHandler.timeout.toLong())
          keyEventHandler.listener.onNavigationKey(event)
        }
      else {
        keyEventHandler.scope.coroutineContext.cancelChildren()
        keyEventHandler.listener.onRemoteKey(event)
      }
      keyEventHandler.lastTime = System.currentTimeMillis()

      return true
    }

    // Digits 0–9 are passed to the info bar as their numeric value.
    if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) {
      infoBar.onDigitPressed(keyCode - KeyEvent.KEYCODE_0)
    } else if ((keyCode == KeyEvent.KEYCODE_CHANNEL_DOWN) || (keyCode == KeyEvent.KEYCODE_DPAD_UP)) {
      // In archive mode, vertical and channel keys are consumed without switching channels.
      if (ProgressProvider.archiveMode) {
        return true
      }

      // On the first press, the id from Playlist is committed at once with setActiveChannel; an id
      // of 0 or less shows the channel_list_empty_fav snackbar. On auto-repeat, ChildLock is
      // deactivated and the id steps from the pending channelId without committing. onKeyUp then
      // commits it. DPAD_UP shares this branch with CHANNEL_DOWN, and invertChannelOrder swaps
      // next and previous.
      val nextId = if (event.repeatCount == 0) {
        val next =
          if (AppConfig.values.invertChannelOrder) Playlist.getPrevId(0, true) else Playlist.getNextId(0, true)
        if (next > 0) Playlist.setActiveChannel(next)
        else Snackbar.make(this, R.string.channel_list_empty_fav, Snackbar.LENGTH_SHORT).show()

        next
      } else {
        ChildLock.setActive(false)
        if (AppConfig.values.invertChannelOrder) Playlist.getPrevId(channelId, false) else Playlist.getNextId(channelId, false)
      }
      setChannelId(nextId)
      return true

    } else if ((keyCode == KeyEvent.KEYCODE_CHANNEL_UP) || (keyCode == KeyEvent.KEYCODE_DPAD_DOWN)) {
      if (ProgressProvider.archiveMode) {
        return true
      }

      // Mirrors the branch above with next and previous swapped, for CHANNEL_UP and DPAD_DOWN.
      val nextId = if (event.repeatCount == 0) {
        val next =
          if (AppConfig.values.invertChannelOrder) Playlist.getNextId(0, true) else Playlist.getPrevId(0, true)
        if (next > 0) Playlist.setActiveChannel(next)
        else Snackbar.make(this, R.string.channel_list_empty_fav, Snackbar.LENGTH_SHORT).show()

        next
      } else {
        ChildLock.setActive(false)
        if (AppConfig.values.invertChannelOrder) Playlist.getNextId(channelId, false) else Playlist.getPrevId(channelId, false)
      }
      setChannelId(nextId)

      return true

    } else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
      if (ScreenState.section == ScreenState.Section.NONE) {
        return true
      }

    } else if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
      // Tracking the press lets the framework deliver onKeyLongPress for a held center/enter key.
      event.startTracking()
      return true
    }


    return super.onKeyDown(keyCode, event)
  }

  override public fun onKeyLongPress(keyCode: Int, event: KeyEvent): Boolean {
    if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
      // A long center/enter press cycles the aspect ratio instead of toggling sections.
      cycleAspectRatio()
      return true
    }
    return super.onKeyLongPress(keyCode, event)
  }

  override public fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
    if ((keyCode == KeyEvent.KEYCODE_DPAD_UP) || (keyCode == KeyEvent.KEYCODE_DPAD_DOWN)) {

      // With no section open, releasing up/down does nothing unless the player type is LIVE or
      // DEMO.
      if (ScreenState.section == ScreenState.Section.NONE) {
        val playerType = ChildLock.state.type
        if (playerType != ChildLock.PlayerType.LIVE && playerType != ChildLock.PlayerType.DEMO) {
          return true
        }
      }

      // In archive mode, releasing up/down from the plain video opens the PLAYER section and
      // records which key did it.
      if (ProgressProvider.archiveMode) {
        if (ScreenState.section == ScreenState.Section.NONE) {
          ScreenState.player.keyCode = keyCode
          ScreenState.show(ScreenState.Section.PLAYER)
        }
        return true
      }

      // Commits the channel chosen while the key was held and clears the pending id to -1.
      if (channelId > 0) {
        Playlist.setActiveChannel(channelId)
        setChannelId(-1)
      }
    } else if ((keyCode == KeyEvent.KEYCODE_CHANNEL_UP) || (keyCode == KeyEvent.KEYCODE_CHANNEL_DOWN)) {
      if (channelId > 0) {
        Playlist.setActiveChannel(channelId)
        setChannelId(-1)
      }
    } else if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {

      // A short press (not canceled) toggles the screen: from NONE it opens PLAYER, LEFT and RIGHT
      // re-focus their panel, and any other section closes back to NONE.
      if (!event.isCanceled) {
        when (ScreenState.section) {
          ScreenState.Section.NONE -> {
            ScreenState.show(ScreenState.Section.PLAYER)
          }
          ScreenState.Section.LEFT -> {
            channelsView.requestFocus()
          }
          ScreenState.Section.RIGHT -> {
            rightLayout?.requestFocus()
          }
          else -> {
            ScreenState.show(ScreenState.Section.NONE)
          }
        }
      }
      return true
    }

    return super.onKeyUp(keyCode, event)
  }

  override public fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
    val w = android.view.View.MeasureSpec.getSize(widthMeasureSpec)
    val h = android.view.View.MeasureSpec.getSize(heightMeasureSpec)
    // A zero width or height measures as 0×0 and skips the offset and translation work.
    if (w > 0 && h > 0) {
      super.onMeasure(widthMeasureSpec, heightMeasureSpec)

      // The EPG offset is the left-root open width less the density rounded to whole pixels. For
      // example, 300 px at density 2 gives 298, which makes videoHeight 298 / 16 × 9 = 167.625.
      setEpgModeOffsetX(
        resources.getDimensionPixelOffset(R.dimen.left_root_open_width) -
            resources.displayMetrics.density.roundToInt()
      )

      // height of a 16:9 frame as wide as the EPG offset
      videoHeight = epgOffsetX.toFloat() / 16 * 9

      // The channel list may grow at most to the full width minus the left root's closed width.
      channelsView.setMaxWidth(measuredWidth - leftRootView.closeWidth)

      // Translations depend on measured widths and videoHeight, so they are refreshed after every
      // real measure.
      updateTranslations()
    } else {
      setMeasuredDimension(0, 0)
    }
  }

  /**
   * Children are placed at their fully open positions: the left root at the left edge, the list
   * right beside it, EPG info against the right edge, the info bar across the top, and the player
   * and right panels filling the view. The closed state comes only from updateTranslations.
   */
  override public fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
    if (leftRootView.visibility != View.GONE) {
      leftRootView.layout(
        left,
        top,
        left + leftRootView.measuredWidth,
        top + leftRootView.measuredHeight
      )
    }
    if (channelsView.visibility != View.GONE) {
      channelsView.layout(
        left + leftRootView.measuredWidth,
        top,
        left + leftRootView.measuredWidth + channelsView.measuredWidth,
        top + channelsView.measuredHeight
      )
    }
    epgInfoLayout?.run {
      if (visibility != View.GONE) {
        layout(
          right - measuredWidth,
          top,
          right,
          top + measuredHeight
        )
      }
    }
    infoBar.run {
      if (visibility != View.GONE) {
        layout(
          left,
          top,
          right,
          top + measuredHeight
        )
      }
    }
    playerLayout.run {
      if (visibility != View.GONE) {
        layout(0, 0, right - left, bottom - top)
      }
    }
    rightLayout?.run {
      if (visibility != View.GONE) {
        try {
          layout(0, 0, right - left, bottom - top)

        } catch (ignored: Exception) {
        }
      }
    }

    // Control-lock overlays added by onClick are placed at the origin with their measured size.
    for (child in children) {
      if (child is ControlLockView && child.visibility == View.VISIBLE) {
        child.layout(0, 0, child.measuredWidth, child.measuredHeight)
      }
    }
    // The gesture area depends on the current bounds and insets, so it is recomputed after each
    // layout.
    updateGestureArea()
  }

  /**
   * Touches that start outside this rectangle are ignored by GestureListener.onDown.
   */
  private val gestureArea = android.graphics.Rect()

  /**
   * From API 29 the system gesture insets are excluded; on API 23–28 the system window insets are
   * used instead.
   */
  fun updateGestureArea() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        val insets = rootWindowInsets.systemGestureInsets

        gestureArea.set(insets.left, insets.top, right - insets.right, bottom - insets.bottom)
      } else {
        gestureArea.set(
          rootWindowInsets.systemWindowInsetLeft,
          rootWindowInsets.systemWindowInsetTop,
          right - rootWindowInsets.systemWindowInsetRight,
          bottom - rootWindowInsets.systemWindowInsetBottom
        )
      }
    } else {
      // Before API 23 the area is estimated from rotation. The status bar is always at the top.
      // The navigation bar is taken off the right in 90/270 rotation and off the bottom in 0/180.
      val rotation =
        (context as android.app.Activity).windowManager.defaultDisplay.rotation
      val statusBarHeight = getSystemDimen("status_bar_height")
      val navBarHeight = getSystemDimen("navigation_bar_height")

      when (rotation) {
        android.view.Surface.ROTATION_90 -> gestureArea.set(
          0, statusBarHeight, width - navBarHeight, height
        )
        android.view.Surface.ROTATION_270 -> gestureArea.set(
          0, statusBarHeight, width - navBarHeight, height
        )
        android.view.Surface.ROTATION_0, android.view.Surface.ROTATION_180 ->
          gestureArea.set(0, statusBarHeight, width, height - navBarHeight)
      }
    }
  }

  /**
   * Looks up a framework dimension by name and returns 0 when the resource does not exist.
   */
  fun getSystemDimen(name: String): Int {
    val resId = resources.getIdentifier(name, "dimen", "android")
    return if (resId > 0) resources.getDimensionPixelSize(resId) else 0
  }


  override public fun onClick(v: View?) {
    when (v?.id) {
      R.id.btnControlLock -> {
        ScreenState.show(ScreenState.Section.NONE)
        // Sections are closed first, then a ControlLockView overlay is added; onLayout positions
        // it.
        addView(ControlLockView(context))
      }
      R.id.btnSettings -> {
        ScreenState.show(ScreenState.Section.NONE)
        // The dashboard callback runs 200 ms after the sections start closing.
        postDelayed({
          callDashboard?.invoke()
        }, 200)
      }
      R.id.btnExit -> {
        // With a right panel, exit opens its "profile" page instead of logging out. Without one,
        // Auth.logout is called directly.
        if (rightLayout != null) {
          ScreenState.right.page.value = Pair("profile", null)
          ScreenState.show(ScreenState.Section.RIGHT)
          rightLayout!!.requestFocus()
        } else {
          Auth.logout()
        }
      }
    }
  }

  override public fun performClick(): Boolean {
    // Always reports the click as handled after the default handling.
    super.performClick()
    return true
  }

  /**
   * Turns touches on the video area into seeks, aspect changes, section toggles and channel
   * flings. Its state is reset on every onDown.
   */
  inner class GestureListener : android.view.GestureDetector.SimpleOnGestureListener() {
    private var downX = 0F
    private var downY = 0F
    private var downInBounds = false

    override fun onDown(e: android.view.MotionEvent): Boolean {
      downX = e.x
      downY = e.y

      updateGestureArea()
      // Returning false for a down outside the gesture area makes onTouchEvent return false, so
      // the rest of that touch is not delivered here.
      downInBounds = gestureArea.contains(e.x.roundToInt(), e.y.roundToInt())

      return downInBounds
    }

    /**
     * Live playback (not archive, archiveStart < 0) with no section open just cycles the aspect
     * ratio. In archive playback the screen is split into thirds; on a 1920 px width, x < 640
     * seeks back, x > 1280 seeks forward, and the middle cycles the aspect ratio. With a section
     * open, a double tap cycles the aspect ratio.
     */
    override fun onDoubleTap(e: android.view.MotionEvent): Boolean {
      val section = ScreenState.section
      if (section == ScreenState.Section.NONE) {
        if (!ProgressProvider.archiveMode && ChildLock.archiveStart < 0L) {
          cycleAspectRatio()
          return super.onDoubleTap(e)
        }
        if (e.x < width / 3) {
          ChildLock.seek(false, "tap")
        } else if (e.x > width - width / 3) {
          ChildLock.seek(true, "tap")
        } else {
          cycleAspectRatio()
        }
        return true
      }
      cycleAspectRatio()
      return super.onDoubleTap(e)
    }

    override fun onSingleTapConfirmed(e: android.view.MotionEvent): Boolean {
      val section = ScreenState.section
      when (section) {
        ScreenState.Section.NONE -> {
          if (!ProgressProvider.archiveMode && ChildLock.archiveStart < 0L) {
            ScreenState.show(ScreenState.Section.PLAYER)
          } else if (ChildLock.timeline.length != 0) {
            if (e.x < width / 3) {
              ChildLock.seek(false, "tap")
            } else if (e.x > width - width / 3) {
              ChildLock.seek(true, "tap")
            } else {
              ScreenState.show(ScreenState.Section.PLAYER)
            }
          } else {
            ScreenState.show(ScreenState.Section.PLAYER)
          }
        }
        // A single tap closes any open section.
        ScreenState.Section.LEFT, ScreenState.Section.RIGHT, ScreenState.Section.PLAYER -> {
          ScreenState.show(ScreenState.Section.NONE)
        }
        else -> TODO()
      }
      return true
    }

    override fun onFling(
      e1: android.view.MotionEvent?,
      e2: android.view.MotionEvent?,
      velocityX: Float,
      velocityY: Float
    ): Boolean {
      // A fling without both events is passed over.
      e1 ?: return false
      e2 ?: return false

      // Flings only count when the touch went down inside the gesture area.
      if (downInBounds) {
        if (abs(velocityY) > abs(velocityX)) {
          if (ProgressProvider.archiveMode) {
            return true
          }

          // A vertical fling dominates a horizontal one. A downward drag picks the previous
          // channel, or the next one when invertChannelOrder is set, relative to the active
          // channel, and it commits immediately.
          val nextId = if ((e2.y - downY) > 0F) {
            if (AppConfig.values.invertChannelOrder) Playlist.getNextId(Playlist.activeChannelId, true) else Playlist.getPrevId(
              Playlist.activeChannelId, true
            )
          } else {
            if (AppConfig.values.invertChannelOrder) Playlist.getPrevId(Playlist.activeChannelId, true) else Playlist.getNextId(
              Playlist.activeChannelId, true
            )
          }
          if (nextId >= 0) Playlist.setActiveChannel(nextId)
          else Snackbar.make(this@MainLayout, R.string.channel_list_empty_fav, Snackbar.LENGTH_SHORT).show()

          return true
        }
        // A rightward fling opens the left panel unless the right panel is showing. A leftward
        // fling opens the dashboard.
        if (downX < e2.x && ScreenState.section != ScreenState.Section.RIGHT) {
          ScreenState.show(ScreenState.Section.LEFT)
          return true
        }
        if (downX > e2.x) {
          callDashboard?.invoke()
          return true
        }
      }
      return super.onFling(e1, e2, velocityX, velocityY)
    }
  }

  lateinit var playerLayout: PlayerLayout

  lateinit var channelsView: ChannelListView
  var rightLayout: UiRightLayout? = null
  lateinit var leftRootView: LeftRootView
  lateinit var infoBar: InfoBar

  var epgInfoLayout: EpgInfoLayout? = null

  private var videoHeight = 0F

  private var epgOffsetX = 0

  /**
   * The channel picked while a channel key is held; -1 means nothing is pending.
   */
  private var channelId: Int = -1

  /**
   * The info bar is updated only when the id changes and is not negative, so resetting to -1
   * leaves it as it is.
   */
  private fun setChannelId(id: Int) {
    if (channelId != id) {
      channelId = id
      if (id >= 0) {
        infoBar.setChannel(id)
      }
    }
  }

  override fun checkChannelsView() {
  }

  /**
   * Driven by the observed left fraction, where 0 is closed and 1 is open. Leaving 0 shows both
   * left panels, disables the info bar and hides the list at alpha 0. Reaching 1 fades the list
   * in.
   */
  private var leftFraction = 0F
    set(value) {
      if (field != value) {
        if (field == 0F) {
          channelsView.visibility = View.VISIBLE
          leftRootView.visibility = View.VISIBLE
          infoBar.isEnabled = false

          // In archive mode, opening the left panel raises the bottom sheet fully and turns EPG
          // mode on. This pushes both left panels down by videoHeight.
          if (ProgressProvider.archiveMode) {
            bottomSheet.animateTo(1F)
            Epg.epgMode = true
          }

          channelsView.run {
            list.animate().cancel()
            list.alpha = 0F
            list.updateFocus(isFocused, false)
          }
        }

        if (value == 1F) {
          channelsView.run {
            // The first full open fades the list in over 400 ms; later opens take 200 ms.
            val duration = if (firstShow) 400L.also { firstShow = false } else 200L
            list.updateFocus(isFocused, false)
            list.animate().alpha(1F).setDuration(duration).start()
          }
        }

        // The field is stored before updateTranslations so the translations use the new fraction.
        field = value
        updateTranslations()

        // Closing fully hides both panels and drops their focus. The info bar is re-enabled only
        // if the bottom controls are closed too.
        if (value == 0F) {
          leftRootView.clearFocus()
          leftRootView.focused = false
          if (bottomFraction == 0F) {
            infoBar.isEnabled = true
          }

          channelsView.visibility = View.GONE
          leftRootView.visibility = View.GONE
          Epg.epgMode = false
        }
      }
    }

  /**
   * The info bar is disabled while the bottom controls are open and re-enabled only when both this
   * and leftFraction are 0.
   */
  private var bottomFraction = 0F
    set(value) {
      if (field != value) {
        if (field == 0F) {
          infoBar.isEnabled = false
        }
        if (value == 0F && leftFraction == 0F) {
          infoBar.isEnabled = true
        }
        field = value
        updateTranslations()
      }
    }

  /**
   * Progress of the EPG mode, from 0 to 1, set by epgAnimator.
   */
  var epgFraction = 0F
    set(value) {
      if (field != value) {
        val old = field
        field = value

        // The bottom sheet moves only in the direction of the change and only if its target lags
        // behind. A sheet already raised to 1 by the left panel is therefore not pulled down while
        // this rises.
        if (old < value) {
          if (bottomSheet.target < value) {
            bottomSheet.animateTo(value)
          }

        } else if (bottomSheet.target > value) {
          bottomSheet.animateTo(value)
        }

        // Zoom is applied only after the view has a size.
        if (this@MainLayout.height > 0 && this@MainLayout.width > 0) {
          ChildLock.playerView?.applyZoom(epgOffsetX, value)
        }

        // EPG info stays hidden below 0.4, then fades in linearly to 1 at 1.0; for example, 0.7
        // gives (0.7 − 0.4) × 1.667 = 0.5.
        epgInfoLayout?.alpha = if (value >= 0.4F) (value - 0.4F) * 1.6666666F else 0F
      }
    }

  private fun setOpenLeftFraction(v: Float) {
    leftFraction = v
  }

  private fun setOpenBottomFraction(v: Float) {
    bottomFraction = v
  }

  private fun setEpgModeFraction(v: Float) {
    epgFraction = v
  }

  private fun setEpgModeOffsetX(v: Int) {
    // Every measure re-applies the player zoom with the new offset and the current EPG fraction.
    epgOffsetX = v
    ChildLock.playerView?.applyZoom(v, epgFraction)
  }

  /**
   * Set by the owner. It is invoked by the settings button, a single right key press and a
   * leftward fling.
   */
  var callDashboard: (() -> Unit)? = null

  /**
   * Animated vertical offset of the left panels; each value change re-runs updateTranslations.
   */
  private val bottomSheet = SmoothValue { updateTranslations() }

  private val handler = Handler()

  /**
   * Each animation frame feeds its value into epgFraction over 800 ms.
   */
  private val epgAnimator = ValueAnimator().apply {
    addUpdateListener { setEpgModeFraction(it.animatedValue as Float) }
    duration = 800L
  }

  /**
   * Cancelling first and starting from the current epgFraction lets a reversal midway continue
   * from where the animation stood.
   */
  override fun animateEpgMode(epgMode: Boolean) {
    epgAnimator.cancel()
    epgAnimator.setFloatValues(epgFraction, (if (epgMode) 1F else 0F))

    // Starting from fully closed, the animation start is posted to the next loop pass.
    if (epgFraction == 0F) {
      post { epgAnimator.start() }
    } else {
      epgAnimator.start()
    }
  }

  ///////////////////////////////////////////////////////////////////////////
  // Key events
  ///////////////////////////////////////////////////////////////////////////

  private val keyEventHandler = DoubleKeyDetector(intArrayOf(KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_RIGHT), this)

  /**
   * Runs after the double-press timeout for a single left/right press. Left opens the channel
   * panel from NONE, is ignored while RIGHT is open, and does nothing in other sections. Right
   * opens the dashboard.
   */
  override fun onNavigationKey(e: KeyEvent) {
    when (e.keyCode) {
      KeyEvent.KEYCODE_DPAD_LEFT -> {
        val section = ScreenState.section
        if (section == ScreenState.Section.RIGHT) {
          return
        } else if (section == ScreenState.Section.NONE) {
          ScreenState.show(ScreenState.Section.LEFT)
          channelsView.requestFocus()
        }
      }
      KeyEvent.KEYCODE_DPAD_RIGHT -> {
        callDashboard?.invoke()
      }
    }
  }

  /**
   * A quick second left/right press seeks back or forward in the player.
   */
  override fun onRemoteKey(event: KeyEvent) {
    when (event.keyCode) {
      KeyEvent.KEYCODE_DPAD_LEFT -> {
        ChildLock.seek(false, "remote")
      }
      KeyEvent.KEYCODE_DPAD_RIGHT -> {
        ChildLock.seek(true, "remote")
      }
    }
  }

  ///////////////////////////////////////////////////////////////////////////
  // UI fraction callbacks
  ///////////////////////////////////////////////////////////////////////////

  override fun onSectionChanged(index: Int, hasFocus: Boolean) {
  }

  override fun onSectionFocus(index: Int, hasFocus: Boolean) {
  }

  /**
   * Reveals a section for ScreenState and invokes the callback once that view has passed its next
   * pre-draw plus one post, so it is measured and laid out. Sections that are already visible, or
   * that have no view, get the callback immediately.
   */
  override fun requestScreen(section: ScreenState.Section, callback: () -> Unit) {
    when (section) {
      ScreenState.Section.LEFT -> {
        if (channelsView.visibility != View.VISIBLE) {
          // If the list is hidden, both left panels are shown and the wait is on the list. If only
          // the root is hidden, the wait is on the root.
          OneShotPreDrawListener.add(channelsView, ChannelsReadyCallback(channelsView, this, callback))

          channelsView.visibility = View.VISIBLE
          leftRootView.visibility = View.VISIBLE

        } else if (leftRootView.visibility != View.VISIBLE) {
          leftRootView.visibility = View.VISIBLE
          OneShotPreDrawListener.add(leftRootView, LeftRootReadyCallback(leftRootView, this, callback))

        } else {
          callback.invoke()
        }

        // Focus moves to the channel list in every LEFT case, including when the callback already
        // ran.
        channelsView.requestFocus()
      }
      ScreenState.Section.RIGHT -> {
        // A missing right panel counts as ready.
        if (rightLayout == null || rightLayout!!.visibility == View.VISIBLE) {
          callback.invoke()
        } else {
          rightLayout!!.showActiveLayout()
          OneShotPreDrawListener.add(rightLayout!!, RightPanelReadyCallback(rightLayout!!, this, callback))
        }
      }
      ScreenState.Section.PLAYER -> {
        val pv = playerLayout
        if (pv.visibility != View.VISIBLE) {
          // The player controls are shown first, then the callback waits for their pre-draw.
          playerLayout.show()
          OneShotPreDrawListener.add(pv, PlayerReadyCallback(pv, this, callback))
        } else {
          callback.invoke()
        }
      }
      else -> {
        callback.invoke()
      }
    }
  }

  /**
   * A focus request with no source rectangle while a section is open is forwarded to that
   * section's view. It returns false because this view does not take focus itself.
   */
  override fun requestFocus(direction: Int, previouslyFocusedRect: android.graphics.Rect?): Boolean {
    if (previouslyFocusedRect == null) {
      val section = ScreenState.section
      if (section != ScreenState.Section.NONE) {
        when (section) {
          ScreenState.Section.LEFT -> channelsView.requestFocus()
          ScreenState.Section.RIGHT -> rightLayout?.requestFocus()
          ScreenState.Section.PLAYER -> playerLayout.requestFocus()
          else -> {}
        }
        return false
      }
    }

    return super.requestFocus(direction, previouslyFocusedRect)
  }

  fun updateTranslations() {
    val lrWidth = leftRootView.measuredWidth
    // An offset of fraction − 1 runs from −1 (closed) to 0 (open). With a 300 px root, a 500 px
    // list and a fraction of 0.5, the root sits at −150 and the list at −400. The list travels its
    // own width plus the root's because it is laid out to the right of the root.
    val offset = leftFraction - 1

    leftRootView.translationX = lrWidth * offset
    // Both panels drop by videoHeight × bottomSheet.value, for example 167.6 px at a value of 1.
    leftRootView.translationY = videoHeight * bottomSheet.value

    channelsView.translationX =
      (channelsView.measuredWidth + lrWidth) * offset
    channelsView.translationY = leftRootView.translationY
  }

  override fun focusSearch(focused: android.view.View?, direction: Int): android.view.View? {
    // Moving left from the list itself goes to the first child of the left root.
    if (focused is ChannelList && direction == android.view.View.FOCUS_LEFT) {
      return leftRootView.getChildAt(0)
    }

    val next = super.focusSearch(focused, direction)
    // With the left section open, moving right goes to the list row under the selector's centre,
    // so focus lands on the highlighted channel.
    if (ScreenState.section == ScreenState.Section.LEFT) {
      if (direction == android.view.View.FOCUS_RIGHT) {
        val lc = channelsView.list
        val child = lc.findChildViewUnder(
          lc.selector.rect.centerX().toFloat(),
          lc.selector.rect.centerY().toFloat()
        )
        if (child != null) {
          return child
        }
      }
      // Moving left from inside the list goes to the left root's focus view. From inside the left
      // root, null is returned, so focus stays put.
      if (direction == android.view.View.FOCUS_LEFT) {
        var parent = focused?.parent
        while (parent != null && parent != channelsView && parent != leftRootView) {
          parent = parent.parent
        }
        if (parent == channelsView) {
          return leftRootView.focusView
        } else if (parent == leftRootView) {
          return null
        }
      }
    }
    return next
  }

  /**
   * Kept so a rapid second aspect change cancels the previous toast.
   */
  private var aspectToast: Toast? = null
  var lastUpdateTime: Long = 0

  /**
   * Advances the channel's aspect mode to the next enum constant, wrapping after the last.
   */
  fun cycleAspectRatio() {
    val channel = ChildLock.channel
    var aspectRatio: AspectMode? = null

    if (channel != null) {
      val modes = AspectMode.values()
      channel.aspectRatio = modes[(channel.aspectRatio.ordinal + 1) % modes.size]

      // The mode is applied to the player only when a video format is known. The width is scaled
      // by the pixel ratio, so 720 × 1.5 gives 1080. Without a format the mode is stored but no
      // toast is shown.
      val format = ChildLock.exoPlayer?.videoFormat
      if (format != null) {
        ChildLock.playerView?.aspectRatio = PlayerView.AspectRatio(
          channel.aspectRatio,
          (format.width * format.pixelWidthHeightRatio).toInt(),
          format.height
        )
        aspectRatio = channel.aspectRatio
      }
    }

    // Any toast still showing is cancelled, even when no new one follows.
    aspectToast?.cancel()

    if (aspectRatio != null) {
      aspectToast = Toast.makeText(
        context, when (aspectRatio) {
          AspectMode.VIDEO -> R.string.ar_video
          AspectMode.FULL -> R.string.ar_full
          AspectMode.FIT -> R.string.ar_fit
        }, Toast.LENGTH_SHORT
      )
      aspectToast!!.show()
    }
  }

  override public fun onTouchEvent(event: android.view.MotionEvent): Boolean {
    super.onTouchEvent(event)
    // Any touch restarts the player controls' auto-hide countdown.
    playerLayout.resetAutoHideTimer()

    if (gestureDetector.onTouchEvent(event)) { // распознан жест, к примеру свайп
      return true
    }
    // A release that is not part of a recognised gesture is reported as a click.
    if (event.action == MotionEvent.ACTION_UP) {
      super.performClick()
    }

    return false
  }

  /**
   * Built after its listener class exists; onTouchEvent feeds every event into it.
   */
  private val gestureDetector = GestureDetector(context, GestureListener())

  /**
   * Passed out as this view's lifecycle. onAttachedToWindow moves it to STARTED and
   * onDetachedFromWindow moves it to DESTROYED.
   */
  private val lifecycleRegistry = LifecycleRegistry(this)

  override val lifecycle: Lifecycle
    get() = lifecycleRegistry

  companion object {
    const val NO_OFFSET = 0
  }

  init {
    // Focusable so key events reach onKeyDown when no child holds focus.
    isFocusable = true

    // An ARGB colour with alpha 1 of 255, so practically transparent black.
    setBackgroundColor(0x01000000)
  }
}
