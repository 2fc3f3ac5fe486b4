package tv.zaltato.android.ui.player

import actions.ClickAction
import android.app.UiModeManager
import android.content.Context
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.os.RemoteException
import android.util.AttributeSet
import android.util.Log
import android.view.View
import android.widget.LinearLayout
import androidx.lifecycle.Observer
import androidx.mediarouter.app.MediaRouteButton
import callbacks.AvatarObserver
import callbacks.SettingsClickListener
import cast.CastApiHost
import cast.CastButtonRegistry
import cast.CastRuntime
import checks.Preconditions
import clicks.LangClickListener
import config.AppConfig
import controls.ControlLockClickListener
import drawables.CircularBitmapDrawable
import executors.ExecutorHolder
import handlers.PipClickListener
import java.lang.ref.WeakReference
import numbers.roundValue
import playservices.PlayServices
import playservices.ServicesAvailability
import routing.RouteSelector
import services.CastFeature
import services.FeatureTracker
import services.requestManagerFor
import targets.ImageTarget
import transitions.ImageTransition
import tv.zaltato.android.App
import tv.zaltato.android.R
import tv.zaltato.android.internal.Auth
import tv.zaltato.android.ui.views.IconButton
import viewgroups.children
import wizard.WizardClickListener

/**
 * Player top bar of icon buttons. While shown, it loads the account avatar into the exit button.
 * While attached, it keeps the avatar and settings badge in step with AppConfig.
 */
class ButtonAppBar : LinearLayout  {
    constructor(context: Context, attributes: AttributeSet?) : super(context, attributes)

    @JvmField
    var visible: Boolean = false
    var avatarUrl: String? = null
    val avatarObserver: Observer<String> = AvatarObserver(this, 2)

    var clickListener:View.OnClickListener? = null

    companion object {
        private const val DEFAULT_INDEX = 0
    }

    /**
     * An unchanged url returns early, so repeated show events do not reload the same image. A null
     * url is stored, but the current exit drawable is left in place.
     */
    private fun setAvatar(url: String?) {
        if (avatarUrl != url) {
            avatarUrl = url
            if (url != null) {
                val manager = requestManagerFor(App.current().applicationContext)
                val builder = manager
                        .asBitmap()
                        .load(url)
                builder.into(object : ImageTarget {
                    override fun onResourceReady(resource: Any, transition: ImageTransition?) {
                        val bitmap = resource as Bitmap
                        // Recycled or zero-sized bitmaps are ignored, so the exit button keeps its
                        // previous drawable.
                        if (!bitmap.isRecycled && bitmap.width > 0 && bitmap.height > 0) {

                            val btnExit = findViewById<IconButton>(R.id.btnExit)
                            btnExit.useAlphaForDrawable = false

                            // Three density-independent pixels of padding; a density of 2.0 gives
                            // 6px on every side.
                            val padding = (btnExit.context.resources.displayMetrics.density * 3).roundValue()
                            btnExit.setPadding(padding, padding, padding, padding)

                            btnExit.filterEnabled = false

                            // The drawable gets its own immutable ARGB_8888 copy instead of the
                            // bitmap handed over by the loader.
                            val drawable = CircularBitmapDrawable(btnExit.resources, bitmap.copy(Bitmap.Config.ARGB_8888, false))
                            drawable.isCircular = true
                            drawable.applyGravity = true
                            // Half the shorter side makes the corners a full circle. A 121x81
                            // bitmap gives 81 / 2 = 40 with integer division.
                            drawable.cornerRadius = (Math.min(drawable.bitmapWidth, drawable.bitmapHeight) / 2).toFloat()
                            drawable.paint.shader = drawable.bitmapShader
                            drawable.invalidateSelf()
                            drawable.setBounds(0, 0, bitmap.width, bitmap.height)

                            btnExit.drw = drawable
                        }
                    }

                    override fun onLoadCleared(placeholder: Drawable?) {}

                }
                        , null, builder, ExecutorHolder.MAIN_THREAD_EXECUTOR)
            }
        }
    }

    /**
     * Only actual changes act. Each time the bar becomes visible, the avatar is refreshed from the
     * account current at that moment.
     */
    private fun setVisible(visible: Boolean) {
        if (this.visible != visible) {
            this.visible = visible
            if (visible) {
                val account = Auth.currentAccount
                setAvatar(account?.avatarUrl)
            }
        }
    }

    fun updateSettingsBadge() {
        val btnSettings = findViewById<IconButton>(R.id.btnSettings)
        btnSettings.showBadge = AppConfig.values.settingsBadge.isShown
    }

    override fun dispatchVisibilityChanged(changedView: View, visibility: Int) {
        super.dispatchVisibilityChanged(changedView, visibility)
        // INVISIBLE and GONE both count as hidden.
        setVisible(visibility == View.VISIBLE)
    }

    override fun focusSearch(focused: View?, direction: Int): View? {
        if (direction != View.FOCUS_RIGHT) {
            return super.focusSearch(focused, direction)
        } else {
            // Moving right hands focus to the nearest visible, focusable child placed before the focused one
            val myIndex = children.indexOfFirst { it == focused }
            // Index 0, or -1 when the focused view is not a direct child, skips the search and
            // returns null. Null is also returned when no earlier child is visible and focusable.
            if (myIndex > 0) {
                for (i in myIndex - 1 downTo 0) {
                    val child = getChildAt(i)
                    if (child.visibility == View.VISIBLE && child.isFocusable) {
                        return child
                    }
                }
            }
        }
        return null
    }

    override fun onAttachedToWindow() {
        val account = Auth.currentAccount
        // The exit badge shows only for an account with the wizard unfinished and a non-negative
        // cached wizard state. The wizard button stays GONE in both branches.
        if (account != null && !account.wizardDone && Auth.cachedWizardState.value >= 0) {
            findViewById<IconButton>(R.id.btnExit).showBadge = true
            val btnWizard = findViewById<View>(R.id.btnWizard)
            btnWizard.visibility = View.GONE
            btnWizard.setOnClickListener(WizardClickListener)
        } else {
            findViewById<View>(R.id.btnWizard).visibility = View.GONE
            findViewById<IconButton>(R.id.btnExit).showBadge = false
        }

        findViewById<View>(R.id.btnPiP).visibility = View.GONE

        // Registered on attach and removed on detach, so each attach adds exactly one observer.
        AppConfig.values.avatar.observe(avatarObserver)
        findViewById<IconButton>(R.id.btnControlLock).visibility =
            if (AppConfig.values.controlLocked)
                View.GONE
            else
                View.VISIBLE
        super.onAttachedToWindow()
        // Applies the badge state present at attach time; the callback below handles later
        // changes.
        updateSettingsBadge()
        // There is a single onChange slot. It is set here and cleared on detach, and any other
        // assignment would be replaced.
        AppConfig.values.settingsBadge.onChange = { updateSettingsBadge() }
    }

    override fun onDetachedFromWindow() {
        AppConfig.values.avatar.removeObserver(avatarObserver)
        super.onDetachedFromWindow()
        AppConfig.values.settingsBadge.onChange = null
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        // The language button is hidden but still gets its listener.
        findViewById<IconButton>(R.id.btnLang).run {
            visibility = View.GONE
            setOnClickListener(LangClickListener(this, 4))
        }
        findViewById<IconButton>(R.id.btnSettings).setOnClickListener(
            SettingsClickListener(
                this,
                3
            )
        )
        findViewById<IconButton>(R.id.btnExit).setOnClickListener(
            ClickAction(
                this,
                4
            )
        )
        findViewById<IconButton>(R.id.btnControlLock).setOnClickListener(ControlLockClickListener(this, 3))
        val account = Auth.currentAccount
        // Starts the avatar load right after inflation, before any visibility change.
        setAvatar(account?.avatarUrl)
        run {
            val uiModeManager =
                context.getSystemService(Context.UI_MODE_SERVICE) as UiModeManager
            var canCast: Boolean = false
            // Cast is offered only outside television UI mode, and only when the Play services
            // check for MIN_VERSION returns 0.
            if (uiModeManager.currentModeType != Configuration.UI_MODE_TYPE_TELEVISION)
                canCast = ServicesAvailability.instance
                        .isAvailable(context, PlayServices.MIN_VERSION) == 0

            if (canCast) {
                val ctx = context

                // Hooks the cast button up to the route selector of the shared cast runtime and registers it
                val button = findViewById<MediaRouteButton>(R.id.btnCast)
                Preconditions.checkMainThread("Must be called from the main thread.")
                if (button != null) {
                    Preconditions.checkMainThread("Must be called from the main thread.")
                    Preconditions.checkMainThread("Must be called from the main thread.")
                    // A RuntimeException from obtaining the runtime is logged and setup continues.
                    // The button is then registered without a route selector.
                    val castRuntime: CastRuntime? = try {
                        CastRuntime.obtain(ctx)
                    } catch (e: RuntimeException) {
                        val logger = CastRuntime.logger
                        Log.e(
                            logger.tag,
                            logger.format(
                                "Failed to load module from Google Play services. Cast will not work properly. Might due to outdated Google Play services. Ignoring this failure silently.",
                                arrayOf<Any>(e)
                            )
                        )
                        null
                    }
                    if (castRuntime != null) {
                        Preconditions.checkMainThread("Must be called from the main thread.")
                        var selector: RouteSelector? = null
                        // On RemoteException the selector stays null, and the button keeps
                        // whatever selector it already had.
                        try {
                            selector = RouteSelector.fromBundle(castRuntime.api.mergedSelectorBundle())
                        } catch (e: RemoteException) {
                            CastRuntime.logger.error(
                                e,
                                "Unable to call %s on %s.",
                                "getMergedSelectorAsBundle",
                                CastApiHost::class.java.simpleName
                            )
                        }
                        if (selector != null) {
                            button.setRouteSelector(selector)
                        }
                    }
                    (CastButtonRegistry.buttons as ArrayList<WeakReference<MediaRouteButton>>).add(WeakReference(button))
                }
                FeatureTracker.track(CastFeature.CAST_DEFAULT_MEDIA_ROUTER_DIALOG)
            } else {
                // Without cast support the button is removed from the layout.
                findViewById<View>(R.id.btnCast).visibility = View.GONE
            }
        }
        findViewById<View>(R.id.btnPiP).setOnClickListener(PipClickListener(this, 5))
    }

}
