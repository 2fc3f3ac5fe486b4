package tv.zaltato.android.v2

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.animation.DecelerateInterpolator
import com.google.android.material.snackbar.Snackbar
import tv.zaltato.android.activity.Main
import tv.zaltato.android.v2.data.MeData
import tv.zaltato.android.v2.ui.common.MyWebClient

/**
 * The main UI's state: whether the UI is open, which panel is selected, which view has the keys,
 * compact and minimal modes and the working (busy) flag. Every change is reported to the
 * registered [UiDriverObserver]s on the main thread; the open, panel and minimal changes are
 * animated and reported frame by frame as fractions.
 *
 * - Selecting a panel other than NONE opens the UI; closing the UI clears the selection (at the
 *   end of the close animation) and the focused view.
 * - While the UI is open, the minimal timer runs: after [MINIMAL_DELAY] ms without input the UI
 *   goes minimal if an observer accepts it ([UiDriverObserver.onAcceptMinimal]).
 */
object UiDriver {

    enum class Panels {
        NONE, LEFT, RIGHT, TOP, SETTINGS
    }

    /**
     * A request, e.g. from a link, to show a menu (and a value inside it) once [panel] opens.
     */
    class PreSelectState(val panel: Panels, val menu: Any?, val value: Any?)

    private const val OPEN_DURATION = 300L
    private const val CLOSE_DURATION = 250L
    private const val PANELS_DURATION = 300L
    private const val MINIMAL_DURATION = 400L
    /** Time without input after which an open UI may go minimal. */
    private const val MINIMAL_DELAY = 5000L

    private val mHandler = Handler(Looper.getMainLooper())
    private val mObservers = ArrayList<UiDriverObserver>()

    private fun isMain() = Looper.myLooper() == Looper.getMainLooper()

    /**
     * Observers are called on a copy of the list, so an observer may unregister (e.g. a panel that
     * removes itself) while being notified.
     */
    private fun notify(action: (UiDriverObserver) -> Unit) {
        val list = synchronized(mObservers) { ArrayList(mObservers) }
        for (o in list) action(o)
    }

    fun registerObserver(observer: UiDriverObserver) {
        synchronized(mObservers) {
            if (!mObservers.contains(observer)) mObservers.add(observer)
        }
    }

    fun unregisterObserver(observer: UiDriverObserver) {
        synchronized(mObservers) {
            mObservers.remove(observer)
        }
    }

    //region working

    var working: Boolean = false
        set(value) {
            if (!isMain()) {
                mHandler.post { working = value }
                return
            }
            if (field != value) {
                field = value
                notify { it.onWorking(value) }
            }
        }

    @JvmName("setWorkingState")
    fun setWorking(value: Boolean) {
        working = value
    }

    //endregion

    //region open

    private val mOpenAnimator = ValueAnimator().apply {
        interpolator = DecelerateInterpolator()
        addUpdateListener { setOpenFractionValue(it.animatedValue as Float) }
        addListener(object : AnimatorListenerAdapter() {
            private var cancelled = false
            override fun onAnimationStart(animation: Animator) {
                cancelled = false
            }

            override fun onAnimationCancel(animation: Animator) {
                cancelled = true
            }

            override fun onAnimationEnd(animation: Animator) {
                // A finished close leaves no panel selected, so the next open shows every panel.
                if (!cancelled && !open) {
                    preSelectState = null
                    selectedPanel = Panels.NONE
                }
            }
        })
    }

    var openFraction: Float = 0f
        private set

    private fun setOpenFractionValue(value: Float) {
        val old = openFraction
        if (old != value) {
            openFraction = value
            notify { it.onUiOpenFraction(old, value) }
        }
    }

    @JvmName("getOpenFractionValue")
    fun getOpenFraction(): Float = openFraction

    var open: Boolean = false
        set(value) {
            if (!isMain()) {
                mHandler.post { open = value }
                return
            }
            if (field != value) {
                field = value
                notify { it.onUiOpen(value) }
                mOpenAnimator.cancel()
                mOpenAnimator.setFloatValues(openFraction, if (value) 1f else 0f)
                mOpenAnimator.duration = if (value) OPEN_DURATION else CLOSE_DURATION
                mOpenAnimator.start()
                if (value) {
                    updateMinimalTimer()
                } else {
                    mHandler.removeCallbacks(mMinimalRunnable)
                    minimal = false
                    focusedView = null
                }
            }
        }

    @JvmName("setOpenState")
    fun setOpen(value: Boolean) {
        open = value
    }

    //endregion

    //region panels

    private val mPanelsAnimator = ValueAnimator().apply {
        interpolator = DecelerateInterpolator()
        duration = PANELS_DURATION
        setFloatValues(0f, 1f)
        addUpdateListener { f -> notify { it.onUiChangePanelsFraction(f.animatedValue as Float) } }
    }

    /**
     * A change is reported at once and then animated: the panels fraction runs from 0 to 1, which
     * shrinks the panels that are no longer selected. Selecting a panel opens the UI.
     */
    var selectedPanel: Panels = Panels.NONE
        set(value) {
            if (!isMain()) {
                mHandler.post { selectedPanel = value }
                return
            }
            if (field != value) {
                field = value
                notify { it.onUiPanelChange(value) }
                mPanelsAnimator.cancel()
                mPanelsAnimator.start()
            }
            if (value != Panels.NONE) open = true
        }

    @JvmName("getSelectedPanelValue")
    fun getSelectedPanel(): Panels = selectedPanel

    @JvmName("setSelectedPanelValue")
    fun setSelectedPanel(value: Panels) {
        selectedPanel = value
    }

    /**
     * The pending pre-select request; panels read it when they open. It is cleared when the UI has
     * closed.
     */
    var preSelectState: PreSelectState? = null

    /**
     * The view that gets the keys while the UI is open.
     */
    var focusedView: View? = null
        set(value) {
            if (field != value) {
                val old = field
                field = value
                notify { it.onUiChangeFocus(old, value) }
            }
        }

    //endregion

    //region compact

    /**
     * Starts as true: panels start compact.
     */
    var compactMode: Boolean = true
        set(value) {
            if (!isMain()) {
                mHandler.post { compactMode = value }
                return
            }
            if (field != value) {
                field = value
                notify { it.onUiChangeMode(value) }
            }
        }

    @JvmName("getCompactModeValue")
    fun getCompactMode(): Boolean = compactMode

    @JvmName("setCompactModeValue")
    fun setCompactMode(value: Boolean) {
        compactMode = value
    }

    //endregion

    //region minimal

    private val mMinimalAnimator = ValueAnimator().apply {
        interpolator = DecelerateInterpolator()
        duration = MINIMAL_DURATION
        addUpdateListener { setMinimalFractionValue(it.animatedValue as Float) }
    }

    var minimalFraction: Float = 0f
        private set

    private fun setMinimalFractionValue(value: Float) {
        val old = minimalFraction
        if (old != value) {
            minimalFraction = value
            notify { it.onUiMinimalFraction(old, value) }
        }
    }

    var minimal: Boolean = false
        set(value) {
            if (!isMain()) {
                mHandler.post { minimal = value }
                return
            }
            if (field != value) {
                field = value
                mMinimalAnimator.cancel()
                mMinimalAnimator.setFloatValues(minimalFraction, if (value) 1f else 0f)
                mMinimalAnimator.start()
            }
        }

    private val mMinimalRunnable = Runnable {
        var accept = false
        notify { if (it.onAcceptMinimal()) accept = true }
        if (open && accept) minimal = true
    }

    /**
     * Restarts the minimal timer; called on every user input. Only an open UI can go minimal.
     */
    fun updateMinimalTimer() {
        if (!isMain()) {
            mHandler.post { updateMinimalTimer() }
            return
        }
        mHandler.removeCallbacks(mMinimalRunnable)
        if (open) mHandler.postDelayed(mMinimalRunnable, MINIMAL_DELAY)
    }

    //endregion

    /**
     * Applies a link such as `?zone=right&menu=bill`: "left", "right" and "settings" select that
     * panel (and open the UI); for "right" the menu and value are kept in [preSelectState] for the
     * right panels to pick up when they open. Any other zone opens the UI after 500 ms.
     */
    fun applyIntentData(data: Uri) {
        val keys = data.queryParameterNames
        if (keys.contains("zone")) when (data.getQueryParameter("zone")) {
            "left" -> selectedPanel = Panels.LEFT
            "right" -> {
                if (keys.contains("menu"))
                    preSelectState = PreSelectState(Panels.RIGHT, data.getQueryParameter("menu"), data.getQueryParameter("value"))
                selectedPanel = Panels.RIGHT
            }
            "settings" -> selectedPanel = Panels.SETTINGS
            else -> mHandler.postDelayed({ open = true }, 500)
        }
    }

    /**
     * Opens the add-card page in the web view, revealed from [button]. When the page reports
     * success, the pay states are reloaded (working flag set meanwhile), the web view is closed
     * and [onAdded] runs. An error closes the web view with a message; cancel only clears the flag.
     */
    fun openAddCardWebDialog(url: String, button: View, onAdded: () -> Unit) {
        val main = button.context as? Main ?: return
        main.showWebView(url, button, object : MyWebClient.WebResultListener {
            override fun onResultCancel() {
                working = false
            }

            override fun onResultError() {
                working = false
                mHandler.post {
                    main.closeWebView()
                    Snackbar.make(button, "Error addCard", Snackbar.LENGTH_LONG).show()
                }
            }

            override fun onResultSuccess() {
                working = true
                MeData.getPayStates(object : MeData.Callback {
                    override fun success() {
                        working = false
                        mHandler.post {
                            main.closeWebView()
                            onAdded()
                        }
                    }

                    override fun error(message: String?) {
                        working = false
                        mHandler.post {
                            main.closeWebView()
                            Snackbar.make(button, "Error getState $message", Snackbar.LENGTH_LONG).show()
                        }
                    }
                }, true)
            }
        })
    }
}
