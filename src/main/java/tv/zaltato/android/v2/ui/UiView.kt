/*
 * A full-screen overlay on the player that turns remote keys, touch gestures and deep-link URIs
 * into changes of UiDriver's shared state (open, selectedPanel, focusedView, minimal) and of the
 * active channel in Data. It also redraws itself when UiDriver or Player notify it. On attach it
 * finds its panel children by id, registers with both Player and UiDriver and replays their
 * current state; on detach it unregisters both. A key goes first to the working stub, then to an
 * optional web view, then to the focused panel, and only then to this view's own navigation.
 * Descendant focus stays blocked except while a web view is shown.
 */
package tv.zaltato.android.v2.ui

import android.annotation.SuppressLint
import android.content.Context
import android.content.DialogInterface
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.util.AttributeSet
import android.util.Log
import android.util.TypedValue
import android.view.GestureDetector
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.core.view.ViewCompat
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.snackbar.Snackbar
import tv.zaltato.android.AppSingleton
import tv.zaltato.android.R
import tv.zaltato.android.activity.Main
import tv.zaltato.android.data.Auth
import tv.zaltato.android.data.Data
import tv.zaltato.android.player.Player
import tv.zaltato.android.player.PlayerClass
import tv.zaltato.android.v2.UiDriver
import tv.zaltato.android.v2.UiDriver.Panels
import tv.zaltato.android.v2.UiDriverObserver
import tv.zaltato.android.v2.data.MeData
import tv.zaltato.android.v2.data.Settings
import tv.zaltato.android.v2.data.Versions
import tv.zaltato.android.v2.ui.common.MyWebClient
import tv.zaltato.android.v2.ui.common.MyWebView
import tv.zaltato.android.v2.ui.common.ResizeView
import tv.zaltato.android.v2.ui.common.Root
import tv.zaltato.android.v2.ui.common.WorkingStubView
import tv.zaltato.android.v2.ui.left.LeftPanel
import tv.zaltato.android.v2.ui.left.LeftRoot
import tv.zaltato.android.v2.ui.right.RightPanel
import tv.zaltato.android.v2.ui.right.RightRoot
import tv.zaltato.android.v2.ui.settings.SettingsPanel
import tv.zaltato.android.v2.ui.top.PopUpPanel
import tv.zaltato.android.v2.ui.top.Top
import tv.zaltato.android.v2.utils.V2Helper
import kotlin.math.abs

/**
 * Observes UiDriver for panel, fraction and working changes and Player for error codes, but only
 * between onAttachedToWindow and onDetachedFromWindow.
 */
class UiView : FrameLayout, UiDriverObserver, PlayerClass.PlayerObserver {
    val TAG = "UI"
    private var onHandleKeyRepeat = false
    /**
     * Guards onPlayerErrorCode so only one key dialog is open at a time; the dialog's dismiss
     * listener clears it again.
     */
    private var isPlayerErrorDialogShow = false
    /**
     * Set by createWebView and cleared by closeWebView; while non-null it sees every key before
     * the panels do.
     */
    private var mWebView: MyWebView? = null
    /**
     * Non-null only while UiDriver reports work in progress; while set, onKeyDown and onKeyUp
     * consume every key.
     */
    private var mStubView: WorkingStubView? = null
    private var mPopUpPanel: PopUpPanel? = null
    /**
     * These panel references are looked up by id in onAttachedToWindow, so they stay null before
     * attach or when the layout lacks the id.
     */
    private var mLeftRoot: LeftRoot? = null
    private var mRightRoot: RightRoot? = null
    private var mTopPanel: Top? = null
    private var mLeftPanel: LeftPanel? = null
    private var mRightPanel: RightPanel? = null
    private var mResizeView: ResizeView? = null
    private lateinit var gestureDetector: GestureDetector
    private var mIntentData: Uri? = null

    /**
     * The background drawable whose alpha tracks the open and minimal fractions; the !! throws at
     * construction if the drawable cannot be loaded.
     */
    private var mVignette: Drawable = V2Helper.getDrawable(context, R.drawable.vignette)!!

    constructor(context: Context) : super(context) {
        // All three constructors do the same setup: a gesture detector fed from onTouchEvent,
        // blocked descendant focus so keys arrive here rather than at children, and the vignette
        // as background.
        gestureDetector = GestureDetector(context, GestureListener());
        descendantFocusability = FOCUS_BLOCK_DESCENDANTS;
        background = mVignette
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        gestureDetector = GestureDetector(context, GestureListener());
        descendantFocusability = FOCUS_BLOCK_DESCENDANTS;
        background = mVignette
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        gestureDetector = GestureDetector(context, GestureListener());
        descendantFocusability = FOCUS_BLOCK_DESCENDANTS;
        background = mVignette
    }

    /**
     * Adds the stub on top when work starts and removes it when work ends; the null checks make
     * repeated calls with the same state do nothing.
     */
    override fun onWorking(state: Boolean) {
        if (state && mStubView == null) {
            mStubView = WorkingStubView(context);
            addView(mStubView);
        } else if (!state && mStubView != null) {
            removeView(mStubView);
            mStubView = null
        }
    }

    //region overrides

    override fun onUiOpenFraction(oldValue: Float, newValue: Float) {
        // Alpha is 255 × open × (1 − minimal), truncated; for example open 1.0 and minimal 0.5
        // give 127, and a fully minimal UI gives 0.
        mVignette.alpha = (255 * newValue * (1.0f - UiDriver.minimalFraction)).toInt()
        mVignette.invalidateSelf()
    }

    override fun onUiMinimalFraction(old: Float, value: Float) {
        // Reads both fractions from UiDriver rather than the arguments, so this and
        // onUiOpenFraction always apply the same formula.
        mVignette.alpha = (255 * UiDriver.openFraction * (1.0f - UiDriver.minimalFraction)).toInt()
        mVignette.invalidateSelf()
    }

    override fun onUiPanelChange(value: Panels) {
        // NONE drops focus; SETTINGS builds a fresh SettingsPanel each time and makes it the
        // focused view before it is added here.
        if (value === Panels.NONE) UiDriver.focusedView = null;
        if (value === Panels.SETTINGS) UiDriver.focusedView = SettingsPanel(context)
            .also {
                // The add is deferred to a later frame, and it uses whatever UiDriver.focusedView
                // holds when it runs. If the view is still attached elsewhere, it is removed from
                // that parent first, because addView rejects a child that already has one. Any
                // exception is swallowed.
                post {
                    try {
                        UiDriver.focusedView?.let {
                            if (ViewCompat.isAttachedToWindow(it)) (it.parent as ViewGroup).removeView(it)
                            this.addView(UiDriver.focusedView)
                        }
                    } catch (err: Exception) {
                        //do nothing.
                    }
                }
            }
        super.onUiPanelChange(value)
    }

    /**
     * Only codes 401 and 453 open the dialog; other codes are ignored. On confirmation the key is
     * updated and playback restarts on success, while onError does nothing.
     */
    override fun onPlayerErrorCode(errorCode: Int) {
        if (isPlayerErrorDialogShow) return
        if (errorCode == 401 || errorCode == 453) {
            isPlayerErrorDialogShow = true
            val builder = MaterialAlertDialogBuilder(context, R.style.Dialog)
            builder.setTitle(R.string.dialog_key_title)
            builder.setMessage(R.string.dialog_key_message)
            builder.setPositiveButton(R.string.dialog_key_yes) { dialog: DialogInterface?, which: Int ->
                Auth.getInstance().updateKey(object : Auth.KeyCallback {
                    override fun onSuccess() {
                        Player.getInstance().restartPlay()
                    }

                    override fun onError() {}
                })
            }
            builder.setNegativeButton(R.string.dialog_key_no, null)
            val dialog = builder.create()
            // Fires however the dialog closes, so a later error code can show it again.
            dialog.setOnDismissListener { _: DialogInterface? -> isPlayerErrorDialogShow = false }
            dialog.show()
        }
    }

    //endregion

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Children are resolved here rather than in the constructors because the layout has
        // inflated them by attach time.
        mLeftPanel = findViewById(R.id.leftPanel)
        mRightPanel = findViewById(R.id.rightPanel)
        mTopPanel = findViewById(R.id.topPanel)
        mLeftRoot = findViewById(R.id.leftRoot)
        mRightRoot = findViewById(R.id.rightRoot)
        mPopUpPanel = findViewById(R.id.popUpPanel)
        // Each registration is followed by a replay of the current value, so an error or open
        // state that arose before attach is still reflected.
        Player.getInstance().registerObserver(this)
        onPlayerErrorCode(Player.getInstance().errorCode)
        UiDriver.registerObserver(this)
        onUiOpenFraction(UiDriver.openFraction, UiDriver.openFraction)

        // The width may still be 0 before layout; onRootWidth keeps the panel in step once the
        // root reports its real width.
        mLeftPanel?.rootWidth = mLeftRoot?.getWidth()?.toFloat() ?: 0f
        mLeftRoot?.listener = (object : Root.RootListener {
            override fun onClick(root: View, position: Int): Boolean? {
                // A left-root click only shows a snackbar and reports the click as handled.
                Snackbar.make(this@UiView, "Click Left Root", Snackbar.LENGTH_LONG).show()
                return true
            }

            override fun onRootWidth(width: Int, minWidth: Int) {
                mLeftPanel?.rootWidth = width.toFloat()
            }
        })

        mRightPanel?.rootWidth = mRightRoot?.getWidth()?.toFloat() ?: 0f
        // Restores right-panel content only for a selected index in [1, childCount); a missing
        // root yields -1 and index 0 is skipped.
        if ((mRightRoot?.mSelectedIndex ?: -1) >= 1 && (mRightRoot?.mSelectedIndex
                ?: -1) < (mRightRoot?.childCount ?: 0)
        ) mRightRoot?.let { mRightPanel?.replace(it.getChildAt(it.mSelectedIndex), it.mSelectedIndex) }
        mRightRoot?.listener = (object : Root.RootListener {
            // A right-root click swaps the right panel's content for the clicked child, and the
            // replace result is returned as the handled flag.
            override fun onClick(root: View, position: Int): Boolean? = mRightPanel?.replace(root, position)
            override fun onRootWidth(width: Int, minWidth: Int) {
                mRightPanel?.rootWidth = width.toFloat()
            }
        })
        // Replays the working flag and the selected panel so the stub and any settings panel match
        // UiDriver at attach.
        onWorking(UiDriver.working)
        onUiPanelChange(UiDriver.selectedPanel)
    }

    override fun onAcceptMinimal(): Boolean {
        // Minimal mode is accepted only in compact mode with the left panel selected and its root
        // closed; it is false until mLeftRoot is found.
        return UiDriver.selectedPanel == Panels.LEFT && UiDriver.compactMode && mLeftRoot != null && !mLeftRoot!!.isOpen
    }

    override fun onDetachedFromWindow() {
        // Clears the shared focused view along with both registrations, so UiDriver keeps no panel
        // from a detached view.
        Player.getInstance().unregisterObserver(this)
        UiDriver.focusedView = null
        UiDriver.unregisterObserver(this)
        super.onDetachedFromWindow()
    }

    //region KeyEvents
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // While minimal, BACK is swallowed and minimal stays on, so onKeyUp is what ends it. Any
        // other key leaves minimal and goes on to be processed normally.
        if (UiDriver.minimal) {
            if (keyCode == KeyEvent.KEYCODE_BACK) return true
            UiDriver.minimal = false
        }
        // Every key press restarts the minimal timer, including presses consumed below.
        UiDriver.updateMinimalTimer()


        if (mStubView != null) return true

        if (mWebView != null && mWebView!!.onKeyDown(keyCode, event)) {
            return true
        }

        if (UiDriver.open) {
            // When open with nothing focused, the first key that is not BACK or volume focuses the
            // selected panel's view, so the panel receives the key on the next line.
            if (UiDriver.focusedView == null && UiDriver.selectedPanel != Panels.NONE && keyCode != KeyEvent.KEYCODE_BACK && keyCode != KeyEvent.KEYCODE_VOLUME_UP && keyCode != KeyEvent.KEYCODE_VOLUME_DOWN) when (UiDriver.selectedPanel) {
                Panels.TOP -> UiDriver.focusedView = mTopPanel
                Panels.LEFT -> UiDriver.focusedView = mLeftPanel
                Panels.RIGHT -> UiDriver.focusedView = mRightPanel
                else -> {}
            }
            if (UiDriver.focusedView?.onKeyDown(keyCode, event) == true) {
                return true
            }
        }

        // Keys outside KEYCODE_0..KEYCODE_9 are handled in this branch; digits go to the pop-up
        // panel only while the UI is closed.
        if (KeyEvent.KEYCODE_0 > keyCode || KeyEvent.KEYCODE_9 < keyCode) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                if (UiDriver.open) {
                    return true
                } else {
                    // Tracking BACK while closed lets a held BACK reach onKeyLongPress, which
                    // exits the app.
                    event.startTracking()
                    return true
                }
            } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                // Only the first press moves focus, and held repeats are ignored; the key is still
                // consumed.
                if (event.repeatCount == 0) {
                    onKeyRight()
                }
                return true
            } else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                if (event.repeatCount == 0) {
                    onKeyLeft()
                }
                return true
            } else if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                if (UiDriver.open) {
                    if (event.repeatCount == 0) {
                        // UP with no panel selected opens the top panel in alpha builds and closes
                        // the UI otherwise.
                        if (UiDriver.selectedPanel == Panels.NONE) {
                            if (Versions.isAlpha) {
                                UiDriver.selectedPanel = Panels.TOP
                                UiDriver.focusedView = mTopPanel
                            } else {
                                UiDriver.open = false
                            }
                        }
                    }
                } else {
                    // While closed, UP steps to the next position, or the previous one when
                    // Settings.isReverseDpad is set. A held key keeps stepping while in range but
                    // wraps only on its first press, so holding stops at the list end. For
                    // example, with 10 channels and active 9, a first press goes to 0 and a repeat
                    // does nothing.
                    var newPosition: Int = if (Settings.isReverseDpad) Data.getInstance().getActivePosition() - 1
                    else Data.getInstance().getActivePosition() + 1
                    if (newPosition >= 0 && newPosition < Data.getInstance().getChannelsCount()) {
                        Data.getInstance().setActiveChannelPosition(newPosition)
                    } else if (event.repeatCount == 0) {
                        // wrap around the channel list only on the first press
                        if (newPosition < 0) newPosition = Data.getInstance().getChannelsCount() - 1 else if (newPosition < Data.getInstance().getChannelsCount()) newPosition =
                            newPosition
                        else newPosition = 0
                        Data.getInstance().setActiveChannelPosition(newPosition)
                    }
                }
                return true
            } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                if (UiDriver.open) {
                    if (event.repeatCount == 0) {
                        // DOWN while open closes the UI when NONE or TOP is selected. Otherwise,
                        // if the top panel is focused, focus moves to the left or right root of
                        // the selected panel, or is cleared.
                        if (UiDriver.open && ((UiDriver.selectedPanel == Panels.NONE) || (UiDriver.selectedPanel == Panels.TOP))) UiDriver.open =
                            false else if (UiDriver.focusedView == mTopPanel) if (UiDriver.selectedPanel == Panels.LEFT) UiDriver.focusedView =
                            mLeftRoot else if (UiDriver.selectedPanel == Panels.RIGHT) UiDriver.focusedView =
                            mRightRoot else UiDriver.focusedView = null
                    }
                } else {
                    // Mirror of the UP branch, with the step direction reversed and the same
                    // first-press-only wrap.
                    var newPosition: Int = if (Settings.isReverseDpad) Data.getInstance().getActivePosition() + 1
                    else Data.getInstance().getActivePosition() - 1
                    if (newPosition >= 0 && newPosition < Data.getInstance().getChannelsCount()) {
                        Data.getInstance().setActiveChannelPosition(newPosition)
                    } else if (event.repeatCount == 0) {
                        // wrap around the channel list only on the first press
                        if (newPosition < 0) newPosition = Data.getInstance().getChannelsCount() - 1 else if (newPosition < Data.getInstance().getChannelsCount()) newPosition =
                            newPosition
                        else newPosition = 0
                        Data.getInstance().setActiveChannelPosition(newPosition)
                    }
                }
                return true
            } else if (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
                // Tracking ENTER lets a hold reach onKeyLongPress for zoom, and lets onKeyUp
                // ignore that release through isLongPress.
                event.startTracking()
                return true
            }
        } else if (!UiDriver.open) {
            if (mPopUpPanel != null) {
                // Maps the key to its digit; for example KEYCODE_5 gives 5. Digits pressed while
                // open fall through to super.
                mPopUpPanel!!.onDigitKey(keyCode - KeyEvent.KEYCODE_0)
            }
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    /**
     * With nothing selected, LEFT opens the left panel. Inside the left panel it moves focus from
     * panel to root. Inside the right panel it steps back from root to panel, or closes the UI
     * when the panel itself is focused.
     */
    private fun onKeyLeft() {
        if (UiDriver.selectedPanel == Panels.NONE) {
            UiDriver.selectedPanel = Panels.LEFT
            UiDriver.focusedView = mLeftPanel
        } else if (UiDriver.selectedPanel == Panels.LEFT) {
            if (UiDriver.focusedView == mLeftPanel) UiDriver.focusedView = mLeftRoot
        } else if (UiDriver.selectedPanel == Panels.RIGHT) {
            if (UiDriver.focusedView == mRightPanel) UiDriver.open = false else if (UiDriver.focusedView == mRightRoot) UiDriver.focusedView =
                mRightPanel
        }
    }

    /**
     * Mirror of onKeyLeft: RIGHT opens the right panel, goes deeper into it, or closes the UI from
     * the left panel.
     */
    private fun onKeyRight() {
        if (UiDriver.selectedPanel == Panels.NONE) {
            UiDriver.selectedPanel = Panels.RIGHT
            UiDriver.focusedView = mRightPanel
        } else if (UiDriver.selectedPanel == Panels.RIGHT)
            if (UiDriver.focusedView == mRightPanel) UiDriver.focusedView = mRightRoot
            else {
            } else if (UiDriver.selectedPanel == Panels.LEFT) {
            if (UiDriver.focusedView == mLeftPanel) UiDriver.open = false else if (UiDriver.focusedView == mLeftRoot) UiDriver.focusedView =
                mLeftPanel
        }
    }

    private fun onKeyUp() {
        // Called for a tracked DPAD_UP release; it only logs the release number at error level.
        Log.e(this.javaClass.simpleName, Versions.releaseNumber.toString())
    }

    /**
     * Long presses reach here only for tracked keys. The focused view gets first refusal while
     * open. While closed, ENTER or CENTER cycles zoom and shows what ChangeZoom returns, and BACK
     * exits through Main when the context is Main.
     */
    override fun onKeyLongPress(keyCode: Int, event: KeyEvent?): Boolean {
        if (UiDriver.open) {
            if (UiDriver.focusedView?.onKeyLongPress(keyCode, event) == true) return true
        }
        if (!UiDriver.open && (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER)) {
            Snackbar.make(this, Player.getInstance().ChangeZoom(this.resources), Snackbar.LENGTH_LONG).show()
            return true
        }
        if (!UiDriver.open && keyCode == KeyEvent.KEYCODE_BACK && context is Main) {
            (context as Main).exitAndClear()
            return true
        }
        return super.onKeyLongPress(keyCode, event)
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        // Any release while minimal only ends minimal; this is the path a BACK pressed in minimal
        // mode takes, since onKeyDown left minimal set.
        if (UiDriver.minimal) {
            UiDriver.minimal = false
            return true
        }


        // The same order as onKeyDown: the stub, then the web view, then the focused panel when
        // open.
        if (mStubView != null) return true

        if (mWebView != null && mWebView!!.onKeyUp(keyCode, event)) {
            return true
        }

        if (UiDriver.open) if (UiDriver.focusedView?.onKeyUp(keyCode, event) == true) return true

        when (keyCode) {
            KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> {
                // Canceled and long-pressed releases are skipped, so a hold that changed zoom does
                // not also toggle the UI. A short press opens a closed UI, or closes an open one
                // with no panel selected.
                if (!event.isCanceled && !event.isLongPress) {
                    if (!UiDriver.open) {
                        if (!event.isLongPress) UiDriver.open = true
                    } else {
                        if (UiDriver.selectedPanel == Panels.NONE) UiDriver.open = false
                        else {
                        }
                    }
                }
            }

            KeyEvent.KEYCODE_BACK -> {
                // BACK release closes an open UI; when the UI is closed it goes to FrameLayout.
                if (UiDriver.open) {
                    UiDriver.open = false
                } else return super.onKeyUp(keyCode, event)
            }

            KeyEvent.KEYCODE_DPAD_RIGHT -> {
                if (event.isCanceled || event.isLongPress) return super.onKeyUp(keyCode, event)
                // Only a release whose press was tracked repeats the right step; a canceled or
                // long press goes to FrameLayout.
                if (event.isTracking) {
                    onKeyRight()
                }
            }

            KeyEvent.KEYCODE_DPAD_UP -> {
                if (!event.isCanceled && !event.isLongPress) {
                    if (event.isTracking) {
                        onKeyUp()
                    }
                }
            }

            KeyEvent.KEYCODE_DPAD_LEFT -> if (event.isCanceled || event.isLongPress) return super.onKeyUp(
                keyCode,
                event
            )
            else if (event.isTracking) {
                onKeyLeft()
            }

            // DOWN releases are consumed with no action, since onKeyDown already handled them.
            KeyEvent.KEYCODE_DPAD_DOWN -> {}
            else -> return super.onKeyUp(keyCode, event)
        }
        // Every key matched in the when and not returned early is reported as handled.
        return true
    }

    //endregion
    private fun createResizeView() {
        mResizeView = ResizeView(context)
        mResizeView!!.setBackgroundColor(0x80777777.toInt())
        AppSingleton.getPadding()
        addView(mResizeView)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // The gesture detector sees every touch first; a consumed gesture stops the event here.
        if (gestureDetector.onTouchEvent(event)) return true
        when (event.action) {
            MotionEvent.ACTION_UP -> {}
        }
        return super.onTouchEvent(event)
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        // Each touch start, even one aimed at a child, leaves minimal mode and restarts the
        // minimal and off timers; it never intercepts, so children still get the event.
        if (ev.action == MotionEvent.ACTION_DOWN) {
            UiDriver.minimal = false
            UiDriver.updateMinimalTimer()
            Data.getInstance().restartOffTimer()
        }
        return super.onInterceptTouchEvent(ev)
    }

    /**
     * Opens the web view from a given screen point, starting at a 10dp radius and growing to the
     * larger side of this view, which is 1920 for a 1920×1080 view.
     */
    fun showWebView(url: String, openCenter: Pair<Int, Int>, listener: MyWebClient.WebResultListener? = null) {
        createWebView()
        val radius = Math.max(width.toFloat(), height.toFloat())
        mWebView!!.open(
            openCenter.first,
            openCenter.second, TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                10F,
                getResources().getDisplayMetrics()
            ), radius, listener
        )
        mWebView!!.url = url
    }

    /**
     * Opens from the centre of callView with the shorter side as the starting radius. Without a
     * view, or below API 21, it opens from (0, 0) with radius 0.
     */
    fun showWebView(url: String, callView: View? = null, listener: MyWebClient.WebResultListener? = null) {
        createWebView()
        val center: Pair<Int, Int>
        var radius = 0f
        if (callView != null && Build.VERSION.SDK_INT >= 21) {
            val loc = V2Helper.getLocationOnScreen(callView)
            radius = Math.min(callView.height.toFloat(), callView.width.toFloat())
            center = Pair(loc[0] + callView.width / 2, loc[1] + callView.height / 2)
        } else center = Pair(0, 0)
        val maxRadius = Math.max(width.toFloat(), height.toFloat())
        mWebView!!.open(center.first, center.second, radius, maxRadius, listener)
        mWebView!!.url = url
    }

    /**
     * Any earlier web view is removed outright. Descendant focus is allowed, and every D-pad
     * direction points back at the web view so focus stays inside it. Inserting at the stub's
     * index keeps the stub drawn above.
     */
    private fun createWebView() {
        descendantFocusability = FOCUS_AFTER_DESCENDANTS
        if (mWebView != null) removeView(mWebView)
        mWebView = MyWebView(context)
        mWebView!!.id = R.id.webView
        mWebView!!.nextFocusDownId = R.id.webView
        mWebView!!.nextFocusUpId = R.id.webView
        mWebView!!.nextFocusRightId = R.id.webView
        mWebView!!.nextFocusLeftId = R.id.webView
        if (mStubView == null) addView(mWebView) else addView(
            mWebView,
            indexOfChild(mStubView)
        )
    }

    fun closeWebView() {
        // Focus is blocked again at once, and this layout is handed to close while the reference
        // is dropped immediately.
        descendantFocusability = FOCUS_BLOCK_DESCENDANTS
        if (mWebView != null) {
            mWebView!!.close(this)
            mWebView = null
        }
    }

    /**
     * The zone parameter picks a panel: left, right or settings, while any other zone value opens
     * the UI after 500 ms, and a URI without zone changes nothing. For right, menu sets the root
     * index, shifted by one in partner mode; for example services is 2 in partner mode and 3
     * otherwise, and an unknown menu is 1. The right root must already be found by attach, or !!
     * throws.
     */
    fun applyIntentData(data: Uri) {
        val keys = data.queryParameterNames
        if (keys.contains("zone")) when (data.getQueryParameter("zone")) {
            "left" -> UiDriver.selectedPanel = Panels.LEFT
            "right" -> {
                if (keys.contains("menu")) {
                    mRightRoot!!.mSelectedIndex = when (data.getQueryParameter("menu")) {
                        "services" -> if (MeData.isPartnerMode) 2 else 3
                        "bill" -> {
                            if (MeData.isPartnerMode) {
                                Snackbar.make(
                                    this,
                                    "Personal account information is available in partner billing",
                                    Snackbar.LENGTH_LONG
                                ).show()
                                // In partner mode bill is not offered, so a notice is shown and
                                // index 1 is used instead.
                                1
                            } else 2
                        }

                        "devices" -> if (MeData.isPartnerMode) 3 else 4
                        else -> 1
                    }
                }
                UiDriver.selectedPanel = Panels.RIGHT
            }

            "settings" -> UiDriver.selectedPanel = Panels.SETTINGS
            else -> postDelayed({ UiDriver.open = true }, 500)
        }
        mIntentData = null
    }

    /**
     * Video size changes do not affect this view.
     */
    override fun onVideoSizeChanged(width: Int, height: Int) {}

    //<editor-fold desc="inner classes">
    private inner class GestureListener : GestureDetector.SimpleOnGestureListener() {
        /**
         * Returning true on down keeps the detector tracking the gesture, which taps and flings
         * need.
         */
        override fun onDown(e: MotionEvent): Boolean = true
        /**
         * A double tap cycles zoom and shows what ChangeZoom returns.
         */
        override fun onDoubleTap(e: MotionEvent): Boolean {
            Snackbar.make(
                this@UiView,
                Player.getInstance().ChangeZoom(this@UiView.resources),
                Snackbar.LENGTH_LONG
            ).show()
            return true
        }

        override fun onSingleTapConfirmed(e: MotionEvent?): Boolean {
            // Confirmed single taps only, so the first tap of a double tap does not toggle the UI.
            UiDriver.open = !UiDriver.open
            return super.onSingleTapConfirmed(e)
        }

        override fun onFling(e1: MotionEvent?, e2: MotionEvent?, velocityX: Float, velocityY: Float): Boolean {
            // A mostly vertical fling changes channel with wrap at both ends: a downward fling
            // goes one back and an upward fling one forward. For example, a downward fling from
            // position 0 lands on the last channel.
            if (abs(velocityY) > abs(velocityX)) {
                var newPosition = Data.getInstance()
                    .getActivePosition() + (if (velocityY > 0) -1 else 1)
                if (newPosition < 0) newPosition = Data.getInstance().getChannelsCount() - 1
                if (newPosition >= Data.getInstance().getChannelsCount()) newPosition = 0
                Data.getInstance().setActiveChannelPosition(newPosition)
                return true
            }
            // A horizontal fling while closed selects a panel, with a leftward fling picking
            // RIGHT. While open, a fling toward the selected panel's own edge closes the UI.
            if (!UiDriver.open) UiDriver.selectedPanel = if (velocityX < 0) Panels.RIGHT else Panels.LEFT
            else {
                if ((UiDriver.selectedPanel == Panels.RIGHT && velocityX > 0) || (UiDriver.selectedPanel == Panels.LEFT && velocityX < 0)) {
                    UiDriver.open = false
                }
            }
            return super.onFling(e1, e2, velocityX, velocityY)
        }
    }
    //</editor-fold>
}
