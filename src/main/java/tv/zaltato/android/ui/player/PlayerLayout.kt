/*
 * Runs the player's on-screen controls as an overlay that slides in and out over playback and
 * drives a catch-up list and a swipe into the dashboard. Three values set the layout, and
 * layoutPanels turns them into translations: openFraction shows or hides the whole overlay,
 * catchUpOpenFraction raises the catch-up list, and playerWrapper.translationY follows a vertical
 * swipe that can end by replacing the main fragment. While the view is visible, a coroutine reads
 * Player.state every 150 ms and updates the title, the time, the timeline and the enabled state
 * and icons of the prev, next and seek buttons. A single Handler holds the auto-hide callback. Key
 * presses, touches and changes to the panel state clear it and may post it again. onFinishInflate
 * must bind the lateinit views before any setter or callback that touches them runs.
 */
package tv.zaltato.android.ui.player

import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable
import android.os.Handler
import android.text.format.DateUtils
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.core.animation.doOnEnd
import androidx.core.content.ContextCompat
import androidx.core.view.children
import androidx.core.view.doOnPreDraw
import androidx.lifecycle.Observer
import androidx.transition.TransitionManager
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestManager
import util.RoundedDrawable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.launch
import tv.zaltato.android.ui.dashboard.catalogs.ChannelLogoLoader as LogoLoader
import appcore.AppConfig as AppSettings
import appcore.AppConfig as Config
import appcore.FavoriteTarget
import appcore.ProgressProvider
import navigation.ScreenState
import player.ChildLock as Player
import tv.zaltato.android.AppSingleton as App
import tv.zaltato.android.MainActivity
import tv.zaltato.android.R
import tv.zaltato.android.internal.Epg
import tv.zaltato.android.internal.EpgItem
import tv.zaltato.android.internal.Playlist
import tv.zaltato.android.ui.MainLayout
import tv.zaltato.android.ui.dashboard.DashboardFragment as CardLayout
import tv.zaltato.android.ui.player.progress.PlayerProgress
import tv.zaltato.android.ui.player.settings_button.PlayerSettingsButton
import tv.zaltato.android.ui.views.IconButton
import kotlin.math.abs

class PlayerLayout(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs), Playlist.PlaylistListener, ProgressProvider.Listener, View.OnClickListener {
    private val glide: RequestManager = Glide.with(App.getAppContext())
    /**
     * Runs only the player-state polling coroutine. The isVisible setter cancels its children on
     * every change, so at most one polling loop is active.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private val job = SupervisorJob()
    /**
     * Runs the logo and EPG work for the active channel. onActiveChanged cancels its children
     * first, so work started for an earlier channel stops when the channel changes.
     */
    private val uiScope = CoroutineScope(Dispatchers.Main + job)
    /**
     * Animates playerWrapper.translationY through the update listener added in init.
     * animateTranslation swaps its end listeners on each call.
     */
    private val catchUpAnimator: ValueAnimator = ValueAnimator()
    /**
     * Animates catchUpOpenFraction toward 0 or 1 over 150 ms (set in init).
     */
    private val fractionAnimator: ValueAnimator = ValueAnimator()
    /**
     * Built in code, not inflated. It is added to bottomLayout when openFraction leaves 0 and
     * removed when openFraction returns to 0.
     */
    private val catchUpView: FavoriteView = FavoriteView(context)
    private lateinit var bottomLayout: ViewGroup
    private lateinit var buttonAppBar: ButtonAppBar
    private lateinit var lastChannelView: LastChannelView
    private lateinit var playerWrapper: ViewGroup
    private lateinit var playerBack: View
    lateinit var channelLogo: View
    lateinit var title: TextView
    lateinit var time: TextView
    lateinit var message: TextView
    private lateinit var timeLine: PlayerProgress
    /**
     * Remembers whether the forward and replay seek buttons are shown, so onPlayerState only
     * starts a transition when this has to change.
     */
    private var seekButtonsShown = false
    /**
     * Copied from the active channel in onActiveChanged. While true, prev and next stay disabled
     * and the logo is not shown again.
     */
    private var channelClosed = false
    private lateinit var btnPause: IconButton
    private lateinit var btnNext: IconButton
    private lateinit var btnPrev: IconButton
    private lateinit var volume: SliderButton
    var clickListener: View.OnClickListener? = null
    /**
     * Every removeCallbacksAndMessages(null) on this handler drops all pending posts, and that
     * includes the scheduled auto-hide.
     */
    private val handler = Handler()
    /**
     * While the settings popup is open, resetAutoHideTimer schedules nothing, so the overlay stays
     * up.
     */
    private var settingsOpen = false
    /**
     * Called at the end of every openFraction change, with the new value.
     */
    var onOpenFraction: ((Float) -> Unit)? = null
    /**
     * Restarts the auto-hide timer whenever the source's index LiveData emits. It is registered
     * with observeForever only while isVisible is true, so the setter must remove it again.
     */
    private var liveDataObserver: Observer<Int> = Observer { resetAutoHideTimer() }
    private val touchState = TouchState()

    /**
     * Stores EPG entries in seconds and hands the timeline the same ranges in milliseconds. For
     * example, start 3600 and stop 5400 become the pair (3600000, 5400000).
     */
    private var epg: Array<EpgItem> = emptyArray()
        set(value) {
            field = value
            timeLine.epgTimes = value.map { Pair(it.start * 1000L, it.stop * 1000L) }.toTypedArray()
        }

    /**
     * 0 means the catch-up list is collapsed and 1 means it is fully raised. The stored value is
     * clamped to 0..1, so a drag past either end stops at the edge. Leaving 0 cancels the pending
     * auto-hide, an incoming value of 0 schedules it again, and every change moves the panels.
     */
    private var catchUpOpenFraction = 0f
        set(value) {
            if (field != value) {
                if (field == 0f) {
                    handler.removeCallbacksAndMessages(null)
                }
                field = value.coerceIn(0f, 1f)
                if (value == 0f) {
                    resetAutoHideTimer()
                }
                layoutPanels()
            }
        }

    /**
     * Target open state of the catch-up list. Both animators are cancelled first, so a running
     * swipe or fraction animation cannot overwrite the new target. The fraction animates only
     * while the overlay is at least partly open; otherwise it jumps straight to 0 or 1.
     */
    private var catchUpOpen = false
        set(value) {
            if (field != value) {
                catchUpAnimator.cancel()
                fractionAnimator.cancel()
                field = value
                val target = if (value) 1f else 0f
                if (catchUpOpenFraction != target) {
                    if (openFraction > 0f) {
                        fractionAnimator.setFloatValues(catchUpOpenFraction, target)
                        fractionAnimator.start()
                    } else {
                        catchUpOpenFraction = target
                    }
                }
            }
        }

    /**
     * Tracks whether the overlay is on screen. Each change cancels the polling loop. Becoming
     * visible attaches the LiveData observer and starts polling every 150 ms; becoming hidden
     * detaches the observer and clears the timeline's player state.
     */
    private var isVisible = false
        set(value) {
            if (field != value) {
                field = value
                scope.coroutineContext.cancelChildren()
                if (value) {
                    Player.source?.indexLive?.observeForever(liveDataObserver)
                    scope.launch {
                        playerStates(150L).collect { state -> onPlayerState(state) }
                    }
                } else {
                    Player.source?.indexLive?.removeObserver(liveDataObserver)
                    timeLine.playerState = null
                }
            }
        }

    /**
     * These playlist callbacks are not used by this view and are left empty.
     */
    override fun onChannelsChanged() {}
    override fun onFilterChanged() {}
    override fun onFavoriteChanged(type: FavoriteTarget.FavoriteType) {}
    override fun onError(message: String) {}

    @SuppressLint("ClickableViewAccessibility")
    override fun onFinishInflate() {
        super.onFinishInflate()
        playerBack = findViewById(R.id.player_ca_back)
        playerWrapper = findViewById(R.id.player_wrapper)
        title = findViewById(R.id.title)
        time = findViewById(R.id.time)
        message = findViewById(R.id.messageText)
        bottomLayout = findViewById(R.id.bottomLayout)
        val archiveButton = bottomLayout.findViewById<View>(R.id.archive_button)
        archiveButton.background = RoundedDrawable(archiveButton.context)
        // The archive button's selected state follows its focus.
        archiveButton.onFocusChangeListener = View.OnFocusChangeListener { v: View, hasFocus: Boolean -> v.isSelected = hasFocus }
        archiveButton.setOnClickListener { v: View -> onCatchUpClick(v) }
        buttonAppBar = findViewById(R.id.buttonBar)
        lastChannelView = findViewById(R.id.lastChannelView)
        // The lock button and the channel logo both hide the overlay through
        // ScreenState.show(NONE).
        findViewById<View>(R.id.btnLock).setOnClickListener { ScreenState.show(ScreenState.Section.NONE) }
        channelLogo = findViewById(R.id.channelLogo)
        if (channelLogo is ImageView) {
            val logo = channelLogo
            logo.background = RoundedDrawable(logo.context, false, null, 1291845631)
            logo.isFocusable = true
            logo.isClickable = true
            logo.setOnClickListener { ScreenState.show(ScreenState.Section.NONE) }
        } else {
            channelLogo.setOnClickListener { ScreenState.show(ScreenState.Section.NONE) }
        }
        // touches on the button area are consumed so they do not hide the controls
        findViewById<View>(R.id.btnLayout).setOnTouchListener { _, _ -> true }
        timeLine = findViewById(R.id.timeline)
        btnPause = findViewById(R.id.btnPause)
        btnNext = findViewById(R.id.btnNext)
        // The next button carries a LIVE badge. onPlayerState shows the badge only while the
        // player type is LIVE.
        btnNext.bageColor = ContextCompat.getColor(context, R.color.red_timeline)
        btnNext.bageText = "LIVE"
        btnPrev = findViewById(R.id.btnPrev)
        val settings: PlayerSettingsButton = findViewById(R.id.settings)
        val settingsButton = settings.btn as IconButton
        // Opening the settings popup blocks auto-hide. Closing it goes through resetAutoHideTimer
        // again, which schedules the hide.
        settings.onOpen = { open: Boolean ->
            settingsOpen = open
            resetAutoHideTimer()
            Unit
        }
        volume = findViewById(R.id.volume)
        // The slider's fraction goes to Player, and the slider is then set back from
        // Player.volume, so it shows the level Player actually applied.
        volume.onProgressChange = { fraction: Float ->
            Player.changeVolume(fraction)
            volume.progress = Player.volume
            Unit
        }
        volume.progress = Player.volume
        // Rounded backgrounds are set only when btnPause.selfFocus is false. The same flag stops
        // enableButton from swapping icons.
        if (!btnPause.selfFocus) {
            btnPrev.background = RoundedDrawable(context, true, null, 1291845631)
            btnNext.background = RoundedDrawable(context, true, null, 1291845631)
            btnPause.background = RoundedDrawable(context, true, null, 1291845631)
        }
        btnPause.setOnClickListener { v: View -> onClick(v) }
        btnNext.setOnClickListener { v: View -> onClick(v) }
        btnPrev.setOnClickListener { v: View -> onClick(v) }
        // A liveTime of -1 disables the next button and gives it the plain skip icon from the
        // start.
        if (Player.liveTime == -1L) {
            btnNext.isEnabled = false
            btnNext.setDrawable(R.drawable.ic_skip_next)
        }
        val btn10forward: IconButton = findViewById(R.id.btn10forward)
        // A negative pressCount still updates the icon but does not seek. The icon grows with the
        // count: up to 5 gives forward_5, 6 to 14 gives forward_10, and 15 or more gives
        // forward_30. A count of 10, for example, shows forward_10.
        btn10forward.onPress = { pressCount: Int ->
            if (pressCount >= 0) Player.seek(true, "buttons")
            findViewById<IconButton>(R.id.btn10forward).setDrawable(if (pressCount <= 5) R.drawable.ic_baseline_forward_5 else if (pressCount <= 14) R.drawable.ic_baseline_forward_10 else R.drawable.ic_baseline_forward_30)
            Unit
        }
        val btn10replay: IconButton = findViewById(R.id.btn10replay)
        // Mirrors the forward button for replay, with the same press-count thresholds.
        btn10replay.onPress = { pressCount: Int ->
            if (pressCount >= 0) Player.seek(false, "buttons")
            findViewById<IconButton>(R.id.btn10replay).setDrawable(if (pressCount <= 5) R.drawable.ic_baseline_replay_5 else if (pressCount <= 14) R.drawable.ic_baseline_replay_10 else R.drawable.ic_baseline_replay_30)
            Unit
        }
    }

    /**
     * Cancels the auto-hide, marks the catch-up list open and slides the wrapper up by the full
     * height. With no end action and a target of -height, animateTranslation opens the main
     * fragment when the slide ends.
     */
    private fun onCatchUpClick(v: View) {
        handler.removeCallbacksAndMessages(null)
        catchUpOpen = true
        animateTranslation(playerWrapper.translationY, -height.toFloat(), null)
    }

    /**
     * Takes app-bar clicks and registers for progress updates. It then syncs isVisible to the
     * current visibility, which starts polling if the view is attached while visible.
     */
    override fun onAttachedToWindow() {
        buttonAppBar.clickListener = this
        ProgressProvider.register(this)
        super.onAttachedToWindow()
        isVisible = visibility == VISIBLE
    }

    /**
     * isVisible follows the visibility value reported for whichever view changed, which includes
     * ancestors of this layout.
     */
    override fun dispatchVisibilityChanged(changedView: View, visibility: Int) {
        super.dispatchVisibilityChanged(changedView, visibility)
        isVisible = visibility == VISIBLE
    }

    /**
     * Stops polling and drops the listeners. Exceptions from unregistering are swallowed, for
     * example when openFraction reaching 0 has already removed the Playlist observer.
     */
    override fun onDetachedFromWindow() {
        buttonAppBar.clickListener = null
        isVisible = false
        try {
            ProgressProvider.observers.unregisterObserver(this)
            Playlist.unregisterObserver(this)
        } catch (e: Exception) {
        }
        super.onDetachedFromWindow()
    }

    /**
     * Always reports success. Focus goes to the catch-up list when it is open and to the pause
     * button otherwise.
     */
    override fun requestFocus(direction: Int, previouslyFocusedRect: Rect?): Boolean {
        if (catchUpOpen) {
            catchUpView.requestFocus()
        } else {
            btnPause.requestFocus()
        }
        return true
    }

    /**
     * Forwards both button clicks and app-bar clicks (buttonAppBar.clickListener is this view) to
     * the external clickListener, if one is set.
     */
    override fun onClick(v: View) {
        if (clickListener != null) clickListener!!.onClick(v)
    }

    /**
     * Right from LastChannelView picks the visible, focusable app-bar child with the smallest
     * right edge, which is the leftmost one. For example, with right edges 300 and 150, the child
     * ending at 150 wins. Left from LastChannelView goes nowhere.
     */
    override fun focusSearch(focused: View?, direction: Int): View? {
        if (direction == FOCUS_LEFT && focused is LastChannelView) return null
        if (direction == FOCUS_RIGHT && focused is LastChannelView) {
            var right = buttonAppBar.width
            var result: View? = null
            for (view in buttonAppBar.children) {
                if (view.visibility == View.VISIBLE && view.isFocusable
                        && view.right < right) {
                    right = view.right
                    result = view
                }
            }
            if (result == null || !result.isFocusable) return null
            return result
        }
        // The default search runs first, so the rules below can compare against its result.
        val nextFocus = super.focusSearch(focused, direction)
        if (direction == FOCUS_RIGHT && focused == volume) return null
        // Moving up from the buttons into MainLayout stays on pause, and the volume slider goes up
        // to the timeline. Any other move up also collapses the catch-up list as a side effect.
        if (direction == FOCUS_UP) {
            if (nextFocus is MainLayout) if (btnPause.isFocusable) return btnPause
            if (focused is SliderButton) return timeLine
            catchUpOpen = false
        }
        // Leaving to MainLayout keeps focus where it is. An IconButton may move left only to
        // another IconButton, the logo button or LastChannelView.
        if (direction == FOCUS_LEFT) {
            if (nextFocus is MainLayout) {
                return focused
            }
            if (focused is IconButton && (nextFocus !is IconButton
                            && nextFocus !is PlayerLogoButton
                            && nextFocus !is LastChannelView)) return null
        }
        // Moving down from the app bar goes to the timeline. Down on a catch-up item, when the
        // wrapper is at rest, clicks the archive button, which leads to the dashboard, and focus
        // does not move. Moving down into a catch-up item opens the list.
        if (direction == FOCUS_DOWN) {
            if (focused?.parent is ButtonAppBar && timeLine.isFocusable) return timeLine
            if (focused != null && focused.id == R.id.catchUpItem) {
                if (playerWrapper.translationY == 0.0f) {
                    val archive: View? = bottomLayout.findViewById(R.id.archive_button)
                    archive?.callOnClick()
                }
                return null
            }
            if (nextFocus != null && nextFocus.id == R.id.catchUpItem) {
                catchUpOpen = true
            }
        }
        // The channels view is not a focus target while the catch-up list has no items.
        if (nextFocus is ChannelsView && catchUpView.itemCount == 0) return null
        return nextFocus
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Any key press restarts the auto-hide timer before the event is dispatched.
        resetAutoHideTimer()
        return super.dispatchKeyEvent(event)
    }

    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        // Any touch restarts the auto-hide timer before the event is dispatched.
        resetAutoHideTimer()
        return super.dispatchTouchEvent(event)
    }

    /**
     * Resets the title, time and EPG, then cancels the earlier channel's work. Channels without
     * archive, unless archiveAlways is set, show the archive button instead of the catch-up list.
     */
    override fun onActiveChanged() {
        uiScope.coroutineContext.cancelChildren()
        title.text = ""
        time.text = "--/--"
        epg = emptyArray()
        if ((context as Activity).isFinishing) return
        val channel = Playlist.activeChannel ?: return
        if (!Config.values.archiveAlways && !channel.archive) {
            catchUpView.visibility = GONE
            bottomLayout.findViewById<View>(R.id.archive_button).visibility = VISIBLE
        } else {
            catchUpView.visibility = VISIBLE
            bottomLayout.findViewById<View>(R.id.archive_button).visibility = GONE
        }
        lastChannelView.setChannel(Playlist.lastActiveChannel, false)
        uiScope.launch {
            val activity = context as Activity
            if (activity.isFinishing) return@launch
            channelClosed = channel.closed
            if (channel.closed) {
                channelLogo.visibility = GONE
                findViewById<View>(R.id.btnLock).visibility = VISIBLE
            } else {
                channelLogo.visibility = VISIBLE
                findViewById<View>(R.id.btnLock).visibility = GONE
                val channelId = channel.id
                val url = channel.logoUrl
                // The loader may return a bitmap at once, or call back later, or both. Each path
                // checks the active channel id, so a logo that arrives late for an earlier channel
                // is not shown.
                val bitmap = LogoLoader.load(channelId, url,
                        channelLogo.layoutParams.width, channelLogo.layoutParams.height
                ) { id: Int, loaded: Bitmap ->
                    uiScope.launch {
                        if (id == Playlist.activeChannelId) {
                            (channelLogo as IconButton).setDrw(BitmapDrawable(resources, loaded))
                        }
                    }
                }
                if (bitmap != null && channelId == Playlist.activeChannelId) {
                    (channelLogo as IconButton).setDrw(BitmapDrawable(resources, bitmap))
                }
            }
            timeLine.channelId = channel.id
            // Loads EPG from 3 hours before to 3 hours after the player time, in seconds. For
            // example, now = 36000 loads 25200 to 46800. This is skipped while ProgressProvider is
            // active.
            if (!ProgressProvider.isActive) {
                val now = (Player.currentTime() / 1000).toInt()
                epg = Epg.getRange(channel.id, now - 10800, now + 10800)
            }
        }
    }

    /**
     * Moves the wrapper, and layoutPanels keeps playerBack directly below it.
     */
    private fun onCatchUpAnimationUpdate(animation: ValueAnimator) {
        playerWrapper.translationY = animation.animatedValue as Float
        layoutPanels()
    }

    /**
     * Feeds the animated value through the catchUpOpenFraction setter, so clamping and timer
     * handling apply.
     */
    private fun onFocusAnimationUpdate(animation: ValueAnimator) {
        catchUpOpenFraction = (animation.animatedValue as Float)
    }

    /**
     * Emits at once and then once per interval without end. Only cancelling the collecting
     * coroutine, through scope's cancelChildren, stops it.
     */
    private fun playerStates(interval: Long): Flow<Player.PlayerState> = flow {
        while (true) {
            emit(Player.state)
            delay(interval)
        }
    }

    /**
     * Ordinal 2 takes its title from ProgressProvider's current item, and ordinal 5 from the
     * source's current item; both show position and duration converted from ms to s. Other
     * ordinals leave the title and time unchanged.
     */
    private fun onPlayerState(state: Player.PlayerState) {
        timeLine.playerState = state
        // ordinals 0, 1 and 4 show the EPG entry at the playback time
        when (state.type.ordinal) {
            0, 1, 4 -> {
                // Playback time in seconds. For example, startTime 36000000 plus position 600000
                // gives 36600. An entry from 36000 to 37800 then shows 600 of 1800, which is
                // "10:00/30:00".
                val now = ((state.startTime + state.position) / 1000).toInt()
                val item = epg.firstOrNull { it.start <= now && it.stop > now }
                if (item != null) {
                    showProgressInfo(item.title, (now - item.start).toLong(), (item.stop - item.start).toLong())
                }
            }
            2 -> {
                val item = ProgressProvider.currentItem
                if (item != null) {
                    showProgressInfo(item.title, state.position / 1000, state.duration / 1000)
                }
            }
            5 -> {
                val itemTitle = Player.source?.current()?.title ?: ""
                showProgressInfo(itemTitle, state.position / 1000, state.duration / 1000)
            }
        }
        btnNext.showBadge = state.type == Player.PlayerType.LIVE
        // Rewinding is blocked only for RECORD when canRewind is false. In that case a message is
        // shown and the seek buttons keep their current state.
        val rewindAllowed = if (state.type == Player.PlayerType.RECORD) state.canRewind else true
        if (rewindAllowed) {
            if (message.visibility != GONE) {
                message.visibility = GONE
            }
        } else if (message.visibility != VISIBLE) {
            message.setText(R.string.player_rewind_block)
            message.visibility = VISIBLE
        }
        val shown = seekButtonsShown
        val mode = state.type
        // The seek buttons toggle when their shown state equals "type is LIVE or DEMO". For
        // example, hidden during TIMESHIFT gives false == false, so they appear; shown during LIVE
        // gives true == true, so they hide.
        if (shown == (mode == Player.PlayerType.LIVE || mode == Player.PlayerType.DEMO) && rewindAllowed) {
            seekButtonsShown = !shown
            TransitionManager.beginDelayedTransition(findViewById<ViewGroup>(R.id.controlBtnLayout), null)
            findViewById<View>(R.id.btn10forward).visibility = if (seekButtonsShown) VISIBLE else GONE
            findViewById<View>(R.id.btn10replay).visibility = if (seekButtonsShown) VISIBLE else GONE
        }
        if (channelClosed) {
            btnPrev.isEnabled = false
            btnNext.isEnabled = false
        } else if (ProgressProvider.isActive) {
            lastChannelView.setChannel(null, false)
            val current = ProgressProvider.currentItem
            var hasPrev = false
            var hasNext = false
            if (current != null) {
                val id = current.id
                val found = ProgressProvider.items.firstOrNull { it.epgItem.id == id }
                if (found != null) {
                    val index = ProgressProvider.items.indexOf(found)
                    hasPrev = index > 0
                    hasNext = index < ProgressProvider.items.lastIndex
                }
            }
            if (hasNext) enableButton(btnNext) else disableButton(btnNext)
            if (hasPrev) enableButton(btnPrev) else disableButton(btnPrev)
        } else {
            lastChannelView.setChannel(Playlist.lastActiveChannel, false)
            if (mode == Player.PlayerType.LIVE) {
                disableButton(btnNext, R.drawable.ic_skip_next)
                // In LIVE, prev is enabled only when the channel has a positive shift; next is
                // always disabled.
                if ((Playlist.activeChannel?.shift ?: 0) > 0) {
                    enableButton(btnPrev, R.drawable.skip_previous_circle)
                } else {
                    disableButton(btnPrev, moveFocus = false)
                }
            } else if (mode == Player.PlayerType.TIMESHIFT) {
                // In TIMESHIFT, prev is enabled once the position passes 30000 ms. A negative
                // position leaves prev as it was.
                val position = state.position
                if (position >= 0L) {
                    if (position > 30000L) {
                        enableButton(btnPrev, R.drawable.skip_previous_circle)
                    } else {
                        disableButton(btnPrev, R.drawable.ic_skip_previous)
                    }
                }
                enableButton(btnNext, R.drawable.skip_next_circle)
            } else if (mode == Player.PlayerType.NO_EPG) {
                // In NO_EPG, next needs a source index above 0 and prev needs an index below the
                // last one. At index 0 of 5 items, for example, next is disabled and prev is
                // enabled.
                val source = Player.source
                if (source != null && source.index > 0) {
                    enableButton(btnNext, R.drawable.skip_next_circle)
                } else {
                    disableButton(btnNext, R.drawable.ic_skip_next)
                }
                val source1 = Player.source
                if (source1 != null && source1.index < source1.items.lastIndex) {
                    enableButton(btnPrev, R.drawable.skip_previous_circle)
                } else {
                    disableButton(btnPrev, R.drawable.ic_skip_previous)
                }
            }
        }
        // The logo is hidden in NO_EPG and shown again for other types unless the channel is
        // closed.
        if (state.type == Player.PlayerType.NO_EPG) {
            if (channelLogo.visibility != GONE) {
                channelLogo.visibility = GONE
            }
        } else if (channelLogo.visibility == GONE) {
            if (!channelClosed) {
                channelLogo.visibility = VISIBLE
            }
        }
    }

    /**
     * Acts only when the button is currently disabled, so repeated polls do not reset the icon.
     * The icon is not swapped when btnPause.selfFocus is set.
     */
    private fun enableButton(button: IconButton, drawable: Int? = null) {
        if (!button.isEnabled) {
            button.isEnabled = true
            if (drawable != null && !btnPause.selfFocus) {
                button.setDrawable(drawable)
            }
        }
    }

    /**
     * A focused button hands focus to pause before it is disabled, unless moveFocus is false, as
     * for the live prev button.
     */
    private fun disableButton(button: IconButton, drawable: Int? = null, moveFocus: Boolean = true) {
        if (button.isEnabled) {
            if (moveFocus && button.isFocused) {
                btnPause.requestFocus()
            }
            button.isEnabled = false
            if (drawable != null) {
                button.setDrawable(drawable)
            }
        }
    }

    /**
     * Position and duration are in seconds. For example, 600 and 1800 give "10:00/30:00".
     */
    private fun showProgressInfo(title: String?, position: Long, duration: Long) {
        this.title.text = title
        time.text = DateUtils.formatElapsedTime(position) + "/" + DateUtils.formatElapsedTime(duration)
    }

    /**
     * removeAllListeners clears the end actions from earlier calls but leaves the update listener
     * added in init. An explicit endAction wins. Otherwise a target of 0 restores focus and makes
     * the view visible, and a target of -height opens the dashboard. Any other target gets no end
     * action.
     */
    fun animateTranslation(from: Float, to: Float, endAction: (() -> Unit)?) {
        catchUpAnimator.removeAllListeners()
        if (endAction != null) {
            catchUpAnimator.doOnEnd { endAction() }
        } else if (to == 0f) {
            catchUpAnimator.doOnEnd {
                if (catchUpView.visibility == GONE) btnPause.requestFocus() else catchUpView.requestFocus()
            }
            if (visibility == GONE) visibility = VISIBLE
        } else if (to == -height.toFloat()) {
            catchUpAnimator.doOnEnd {
                openMainFragment()
            }
        }
        catchUpAnimator.setFloatValues(from, to)
        catchUpAnimator.start()
    }

    override fun onSettingsChanged(values: AppSettings.AppSettingsValues) {
    }

    /**
     * Rebuilds the catch-up items from ProgressProvider.items and lays out again, since the list's
     * height may have changed.
     */
    override fun onProgressItemsChanged() {
        val adapter = catchUpView.recyclerView.adapter
        if (adapter is PlayerCatchUpChannelAdapter) {
            val catchUpItems: MutableList<CatchUpItem> = ArrayList()
            for (item in ProgressProvider.items) {
                catchUpItems.add(CatchUpItem(item.epgItem))
            }
            adapter.submit(catchUpItems.toTypedArray())
        }
        layoutPanels()
    }

    override fun onProgressCleared() {}

    override fun onProgressItemChanged(item: EpgItem?) {
        val adapter = catchUpView.recyclerView.adapter
        if (adapter is PlayerCatchUpChannelAdapter) {
            // A null item selects position 1 when the list has items, and 0 otherwise.
            val position = if (item != null) adapter.indexOf(item) else if (adapter.items.isNotEmpty()) 1 else 0
            adapter.select(position, false, 0)
        }
    }

    override fun onProgress(position: Int, fraction: Float) {}

    override fun onMessage(message: String) {}

    /**
     * Needs the context to be a MainActivity. It replaces R.id.main with a new CardLayout, using
     * slide animations.
     */
    fun openMainFragment() {
        val context = context as MainActivity
        val manager = context.supportFragmentManager
        manager.beginTransaction()
                .setCustomAnimations(R.anim.slide_from_down, R.anim.slide_to_up_fade)
                .replace(R.id.main, CardLayout())
                .commit()
    }

    /**
     * Always clears pending posts first, so each early return leaves no timer running. The 7 s
     * hide is scheduled only in the PLAYER section, with settings closed, the wrapper at rest and
     * the catch-up list collapsed.
     */
    fun resetAutoHideTimer() {
        handler.removeCallbacksAndMessages(null)
        if (settingsOpen) return
        if (ScreenState.section != ScreenState.Section.PLAYER) return
        if (playerWrapper.translationY != 0f || catchUpOpenFraction != 0f) return
        handler.postDelayed({ ScreenState.show(ScreenState.Section.NONE) }, 7000L)
    }

    /**
     * 0 hides the overlay and 1 shows it fully. Leaving 0 calls show(), attaches the catch-up view
     * and sets alpha to 0 when autoOpenPlayerList is pending. While that flag is set, the catch-up
     * fraction follows openFraction.
     */
    var openFraction = 0f
        set(openFraction) {
            if (field == openFraction) return
            handler.removeCallbacksAndMessages(null)
            if (field == 0f) {
                if (visibility != VISIBLE) show()
                if (!catchUpView.isAttachedToWindow) bottomLayout.addView(catchUpView)
                alpha = if (ScreenState.player.autoOpenPlayerList) 0f else 1f
            }
            field = openFraction
            if (ScreenState.player.autoOpenPlayerList) {
                catchUpOpenFraction = openFraction
            }
            // Reaching 0 tears down: the playlist observer is removed, the view is hidden, the
            // catch-up view is detached and closed, and the wrapper is reset.
            if (openFraction == 0f) {
                lastChannelView.open = false
                try {
                    Playlist.unregisterObserver(this)
                } catch (e: Exception) {
                }
                visibility = GONE
                if (catchUpView.isAttachedToWindow) bottomLayout.removeView(catchUpView)
                catchUpOpen = false
                playerWrapper.translationY = 0f
            }
            // Reaching 1 fades in the catch-up list and consumes a pending auto-open by opening
            // the dashboard. It also uses the stored key code to choose focus: UP goes to the
            // timeline, DOWN goes to the list after its next pre-draw, and otherwise pause. The
            // key code is then reset to 0.
            if (openFraction == 1f) {
                catchUpView.animate().alpha(1f).start()
                val pending = ScreenState.player
                if (pending.autoOpenPlayerList) {
                    pending.autoOpenPlayerList = false
                    handler.removeCallbacksAndMessages(null)
                    catchUpOpen = true
                    openMainFragment()
                }
                val focusKey = ScreenState.player.keyCode
                if (focusKey != 0) {
                    if (focusKey == KeyEvent.KEYCODE_DPAD_UP) timeLine.requestFocus()
                    if (ScreenState.player.keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                        val view = catchUpView
                        view.doOnPreDraw { view.requestFocus() }
                    }
                    ScreenState.player.keyCode = 0
                } else {
                    btnPause.requestFocus()
                }
                resetAutoHideTimer()
            }
            // The three panels fade with openFraction. For example, 0.5 gives half alpha.
            bottomLayout.alpha = openFraction
            buttonAppBar.alpha = openFraction
            lastChannelView.alpha = openFraction
            layoutPanels()
            onOpenFraction?.invoke(openFraction)
        }

    /**
     * Takes a drag away from the children once it passes the touch slop. Vertical drags are always
     * taken; horizontal drags are taken only while the catch-up list is closed. While the volume
     * slider has focus fraction above 0, the gesture is left to the children.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        val action = ev.action
        if (action == MotionEvent.ACTION_DOWN) {
            touchState.lastX = ev.rawX
            touchState.lastY = ev.rawY
            touchState.direction = -1
        } else if (action == MotionEvent.ACTION_MOVE && touchState.direction < 1) {
            if (volume.focusFraction > 0f) {
                touchState.direction = 0
                return false
            }
            val dx = ev.rawX - touchState.lastX
            val dy = ev.rawY - touchState.lastY
            if (abs(dy) > touchState.touchSlop || abs(dx) > touchState.touchSlop) {
                touchState.lastX = ev.rawX
                touchState.lastY = ev.rawY
                touchState.direction = if (abs(dx) > abs(dy)) 1 else 2
                if (touchState.direction == 2) touchState.moveWrapper = false
                if (touchState.direction == 2 || !catchUpOpen) return true
            }
        }
        return super.onInterceptTouchEvent(ev)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        // Panels are placed before the children are laid out, so their translations use the
        // current measured sizes.
        layoutPanels()
        super.onLayout(changed, left, top, right, bottom)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                fractionAnimator.cancel()
                touchState.lastX = event.rawX
                touchState.lastY = event.rawY
                touchState.direction = -1
                return true
            }
            MotionEvent.ACTION_MOVE -> {
                val dx = event.rawX - touchState.lastX
                val dy = event.rawY - touchState.lastY
                if (touchState.direction < 1 && (abs(dy) > touchState.touchSlop || abs(dx) > touchState.touchSlop)) {
                    if (!catchUpOpen && catchUpView.visibility == GONE) catchUpOpen = true
                    touchState.direction = if (abs(dx) > abs(dy)) 1 else 2
                    if (touchState.direction == 2) touchState.moveWrapper = false
                }
                if (touchState.direction == 2) {
                    touchState.lastX = event.rawX
                    touchState.lastY = event.rawY
                    // When moveWrapper is set, the drag moves the wrapper directly and cancels any
                    // running slide.
                    if (touchState.moveWrapper) {
                        catchUpAnimator.cancel()
                        playerWrapper.translationY = playerWrapper.translationY + dy
                    } else {
                        catchUpOpenFraction = catchUpOpenFraction - dy / catchUpView.measuredHeight
                    }
                }
                return true
            }
            MotionEvent.ACTION_UP -> {
                if (touchState.direction == 2) {
                    if (touchState.moveWrapper) {
                        val from = playerWrapper.translationY
                        var to = 0f
                        // Integer division: with a height of 900, the threshold is -300. A wrapper
                        // above that finishes at -900, and anything else returns to 0.
                        if (playerWrapper.translationY < height / -3) to = -height.toFloat()
                        var endAction: (() -> Unit)? = null
                        if (catchUpView.visibility == GONE) {
                            if (playerWrapper.translationY >= height / -3) {
                                endAction = {
                                    catchUpOpen = false
                                    catchUpAnimator.removeAllListeners()
                                }
                            }
                        }
                        animateTranslation(from, to, endAction)
                    } else {
                        // On release, a fraction above 0.4 opens the list and anything else closes
                        // it. If catchUpOpen already matches, its setter would do nothing, so the
                        // fraction is animated to 0 or 1 directly.
                        val openCatchUp = catchUpOpenFraction > 0.4f
                        if (catchUpOpen != openCatchUp) {
                            catchUpOpen = openCatchUp
                        } else {
                            fractionAnimator.cancel()
                            fractionAnimator.setFloatValues(catchUpOpenFraction, if (openCatchUp) 1f else 0f)
                            fractionAnimator.start()
                        }
                    }
                }
                // A tap that never passed the slop hides the overlay.
                if (touchState.direction == -1) ScreenState.show(ScreenState.Section.NONE)
                return true
            }
        }
        return super.onTouchEvent(event)
    }

    /**
     * Resets the catch-up alpha so the list fades in at openFraction 1, and registers for playlist
     * changes. It then refreshes the channel info and becomes visible. A pending DOWN key opens
     * the list.
     */
    fun show() {
        catchUpView.animate().cancel()
        catchUpView.alpha = 0f
        try {
            Playlist.registerObserver(this)
        } catch (e: Exception) {
        }
        onActiveChanged()
        lastChannelView.setChannel(Playlist.lastActiveChannel, true)
        visibility = VISIBLE
        if (ScreenState.player.keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
            catchUpOpen = true
        }
    }

    /**
     * With openFraction 1, the list fraction at 0, a list height of 300 and an offset of 40,
     * bottomLayout drops by 260, so part of the list peeks out. At list fraction 1, it sits at 0,
     * and the app bar and last-channel view move up by their full heights. playerBack follows just
     * below the wrapper.
     */
    fun layoutPanels() {
        val catchUpHeight = (if (catchUpView.visibility == VISIBLE) catchUpView.measuredHeight * (1 - catchUpOpenFraction) - resources.getDimension(R.dimen.player_catch_up_offset) * (1 - catchUpOpenFraction) else 0f)
        bottomLayout.translationY = (1 - openFraction) * bottomLayout.measuredHeight + catchUpHeight
        buttonAppBar.translationY = (1 - openFraction) * -buttonAppBar.measuredHeight - buttonAppBar.measuredHeight * catchUpOpenFraction
        lastChannelView.translationY = (1 - openFraction) * -lastChannelView.measuredHeight - lastChannelView.measuredHeight * catchUpOpenFraction
        playerBack.translationY = playerWrapper.translationY + playerWrapper.height
    }

    /**
     * direction is -1 while undecided, 0 after handing the gesture to the volume slider, 1 for
     * horizontal and 2 for vertical. touchSlop is read once, when the view is created.
     */
    inner class TouchState {
        var lastX = 0f
        var lastY = 0f
        var moveWrapper = false
        val touchSlop = ViewConfiguration.get(this@PlayerLayout.context).scaledTouchSlop
        var direction = -1
    }

    /**
     * Wires both animators and lets the catch-up view request opening. measure(0, 0) uses
     * unspecified specs, so the view has a measuredHeight for layoutPanels before it is ever laid
     * out.
     */
    init {
        catchUpAnimator.addUpdateListener { animation: ValueAnimator -> onCatchUpAnimationUpdate(animation) }
        fractionAnimator.addUpdateListener { animation: ValueAnimator -> onFocusAnimationUpdate(animation) }
        fractionAnimator.duration = 150
        catchUpView.onCallOpen = { catchUpOpen = true }
        catchUpView.measure(0, 0)
    }
}
