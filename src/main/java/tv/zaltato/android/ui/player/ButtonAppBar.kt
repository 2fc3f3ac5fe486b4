/*
 * A player toolbar row that forwards each wired button's click to one replaceable clickListener.
 * It hides the buttons that do not apply and shows the signed-in account's avatar as a round image
 * on the exit button. Inflation wires the buttons and decides whether casting is offered.
 * Attaching to a window sets the badges and the control-lock button and subscribes to the shared
 * avatar and settings-badge sources, and detaching undoes those subscriptions. The avatar comes
 * from the observer or, whenever the bar becomes visible, from the current account, and setAvatar
 * ignores a repeat of the URL it last handled.
 */
package tv.zaltato.android.ui.player

import android.app.UiModeManager
import android.content.Context
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory
import androidx.core.view.children
import androidx.lifecycle.Observer
import androidx.mediarouter.app.MediaRouteButton
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.google.android.gms.cast.framework.CastButtonFactory
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import kotlin.math.roundToInt
import tv.zaltato.android.AppSingleton
import tv.zaltato.android.R
import tv.zaltato.android.internal.Auth
import tv.zaltato.android.ui.views.IconButton
import appcore.AppConfig

class ButtonAppBar : LinearLayout  {
    constructor(context: Context, attributes: AttributeSet?) : super(context, attributes)

    /**
     * Holds the last value passed to setVisible, so the avatar refresh runs only on a change; it
     * is exposed as a plain field to Java callers.
     */
    @JvmField
    var visible: Boolean = false
    /**
     * Last URL handed to setAvatar, used to skip reloading the same image; a null URL clears it
     * but leaves the current drawable on the exit button.
     */
    var avatarUrl: String? = null
    /**
     * Kept as a field so the same instance is passed to observeForever on attach and to
     * removeObserver on detach.
     */
    val avatarObserver: Observer<String> = Observer { setAvatar(it) }

    /**
     * Read at click time by every forwarding listener, so it can be set or replaced after
     * inflation.
     */
    var clickListener:View.OnClickListener? = null

    companion object {
        private const val DEFAULT_INDEX = 0
    }

    private fun setAvatar(url: String?) {
        if (avatarUrl != url) {
            avatarUrl = url
            if (url != null) {
                Glide.with(AppSingleton.getAppContext())
                        .asBitmap()
                        .load(url)
                        .into(object : CustomTarget<Bitmap>() {
                    override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                        val bitmap = resource
                        // A recycled or empty bitmap is ignored, leaving the previous drawable in
                        // place.
                        if (!bitmap.isRecycled && bitmap.width > 0 && bitmap.height > 0) {

                            val btnExit = findViewById<IconButton>(R.id.btnExit)
                            btnExit.useAlphaForDrawable = false

                            // Three density-independent pixels of padding, for example 6 px at
                            // density 2.0 (2.0 × 3 = 6).
                            val padding = (btnExit.context.resources.displayMetrics.density * 3).roundToInt()
                            btnExit.setPadding(padding, padding, padding, padding)

                            btnExit.filterEnabled = false

                            val drawable = RoundedBitmapDrawableFactory.create(btnExit.resources, bitmap.copy(Bitmap.Config.ARGB_8888, false))
                            // A full circle: the corner radius is half the shorter side.
                            drawable.isCircular = true
                            drawable.setBounds(0, 0, bitmap.width, bitmap.height)

                            btnExit.setDrw(drawable)
                        }
                    }

                    override fun onLoadCleared(placeholder: Drawable?) {}

                })
            }
        }
    }

    private fun setVisible(visible: Boolean) {
        if (this.visible != visible) {
            this.visible = visible
            if (visible) {
                val account = Auth.currentAccount
                // Re-reading the account picks up an avatar change made while the bar was hidden;
                // an unchanged URL causes no reload.
                setAvatar(account?.avatar_url)
            }
        }
    }

    fun updateSettingsBadge() {
        val btnSettings = findViewById<IconButton>(R.id.btnSettings)
        btnSettings.showBadge = AppConfig.values.settingsBadge.isShown
    }

    override fun dispatchVisibilityChanged(changedView: View, visibility: Int) {
        super.dispatchVisibilityChanged(changedView, visibility)
        // Called for this view and for ancestors whose visibility changes, with the visibility of
        // changedView, so hiding a parent also marks the bar as not visible.
        setVisible(visibility == View.VISIBLE)
    }

    override fun focusSearch(focused: View?, direction: Int): View? {
        if (direction != View.FOCUS_RIGHT) {
            return super.focusSearch(focused, direction)
        } else {
            // Moving right hands focus to the nearest visible, focusable child placed before the focused one
            val myIndex = children.indexOfFirst { it == focused }
            // indexOfFirst gives -1 when the focused view is not a direct child, and index 0 has
            // nothing before it; both fall through to null, so focus stays put. With children A, B
            // and C and C focused, B is tried first, then A.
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
        // The exit badge appears only for a signed-in account that has not skipped the wizard and
        // whose cached step is zero or more; the wizard button is hidden either way but gets click
        // forwarding only in this case.
        if (account != null && !account.skipWizard && Auth.cachedWizardState.step >= 0) {
            findViewById<IconButton>(R.id.btnExit).showBadge = true
            val btnWizard = findViewById<View>(R.id.btnWizard)
            btnWizard.visibility = View.GONE
            btnWizard.setOnClickListener { clickListener?.onClick(it) }
        } else {
            findViewById<View>(R.id.btnWizard).visibility = View.GONE
            findViewById<IconButton>(R.id.btnExit).showBadge = false
        }

        // Hidden on every attach; its click forwarding is set in onFinishInflate.
        findViewById<View>(R.id.btnPiP).visibility = View.GONE

        // observeForever is not tied to a lifecycle, so the matching removeObserver in
        // onDetachedFromWindow is what stops updates to a detached bar.
        AppConfig.values.avatar.observeForever(avatarObserver)
        findViewById<IconButton>(R.id.btnControlLock).visibility =
            if (AppConfig.values.controlLocked)
                View.GONE
            else
                View.VISIBLE
        super.onAttachedToWindow()
        // The badge state is applied now and refreshed afterwards through the onChange callback,
        // which onDetachedFromWindow clears.
        updateSettingsBadge()
        AppConfig.values.settingsBadge.onChange = { updateSettingsBadge() }
    }

    override fun onDetachedFromWindow() {
        AppConfig.values.avatar.removeObserver(avatarObserver)
        super.onDetachedFromWindow()
        AppConfig.values.settingsBadge.onChange = null
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        findViewById<IconButton>(R.id.btnLang).run {
            visibility = View.GONE
            setOnClickListener { clickListener?.onClick(it) }
        }
        findViewById<IconButton>(R.id.btnSettings).setOnClickListener { clickListener?.onClick(it) }
        findViewById<IconButton>(R.id.btnExit).setOnClickListener { clickListener?.onClick(it) }
        findViewById<IconButton>(R.id.btnControlLock).setOnClickListener { clickListener?.onClick(it) }
        val account = Auth.currentAccount
        // Shows the current account's image from inflation on, before any avatar observer is
        // registered.
        setAvatar(account?.avatar_url)
        run {
            val uiModeManager =
                context.getSystemService(Context.UI_MODE_SERVICE) as UiModeManager
            var canCast: Boolean = false
            // Cast is offered only outside television UI mode, and only when Play services are
            // available.
            if (uiModeManager.currentModeType != Configuration.UI_MODE_TYPE_TELEVISION)
                canCast = GoogleApiAvailability.getInstance()
                        .isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS

            if (canCast) {
                val ctx = context

                // Hooks the cast button up to the route selector of the shared cast context
                val button = findViewById<MediaRouteButton>(R.id.btnCast)
                if (button != null) {
                    CastButtonFactory.setUpMediaRouteButton(ctx, button)
                }
            } else {
                findViewById<View>(R.id.btnCast).visibility = View.GONE
            }
        }
        findViewById<View>(R.id.btnPiP).setOnClickListener { clickListener?.onClick(it) }
    }

}
