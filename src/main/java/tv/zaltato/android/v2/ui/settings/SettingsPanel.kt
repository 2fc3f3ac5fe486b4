/*
 * A settings panel that slides in from the right edge and lets the user walk a tree of settings
 * items. It is a fixed-width column: a title bar with a back arrow sits above a RecyclerView
 * backed by SettingsAdapter. The UiDriver open fraction sets how far the column is slid in. Clicks
 * and D-pad keys move the adapter down into a child level or back up to the parent, and each move
 * plays a short slide-and-fade driven by mChangeFraction. Clicks on leaf options are routed by
 * their parent's name to preference writes and app-wide actions. When the panel reaches fully
 * closed, it restarts the UI if the language or scale changed while it was open, then removes
 * itself from its parent.
 */
package tv.zaltato.android.v2.ui.settings

import android.animation.ValueAnimator
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.snackbar.Snackbar

import java.text.SimpleDateFormat
import java.util.Date

import tv.zaltato.android.AppSingleton
import tv.zaltato.android.R
import tv.zaltato.android.activity.Main
import tv.zaltato.android.data.Auth
import tv.zaltato.android.data.Data
import tv.zaltato.android.player.Player
import tv.zaltato.android.utils.Typefaces
import tv.zaltato.android.v2.UiDriver
import tv.zaltato.android.v2.UiDriverObserver
import tv.zaltato.android.v2.data.Settings
import tv.zaltato.android.v2.data.Versions
import tv.zaltato.android.v2.utils.V2Helper

/**
 * Hosting requires a Main activity context, since several paths cast context to Main or Activity;
 * the panel is both a UiDriver observer and the adapter's click listener.
 */
class SettingsPanel @JvmOverloads constructor(
    context: Context, attributeSet: AttributeSet? = null, defStyleAttr: Int = 0
) : FrameLayout(context, attributeSet, defStyleAttr), UiDriverObserver, SettingsAdapter.Listener {
  /**
   * Runs from +1 or -1 down to 0 for each level change; onChange sets its range and restarts it.
   */
  private val mChangeAnimator: ValueAnimator
  private var mChangeFraction: Float = 0f
      set(fraction) {
        // Only real changes reposition the title and list.
        if (mChangeFraction != fraction) {
          field = fraction
          updateChangePosition()
        }
      }

  /**
   * 0 means fully hidden and 1 means fully slid in; reaching exactly 0 is the close event that
   * triggers the restart checks and self-removal.
   */
  private var mOpenFraction: Float = 0f
      set(fraction) {
        if (mOpenFraction != fraction) {
          field = fraction
          updatePosition()
          if (mOpenFraction == 0f) {
            // lang was captured in init, so changing the language while the panel is open takes
            // effect through a UI restart on close.
            if (lang != AppSingleton.getLang()) {
              (context as Main).restartUi()
            }
            // Pair equality compares both components, so a change to either stored scale dimension
            // triggers a restart.
            if (scale != Pair(
                    AppSingleton.getPreference().getInt(
                        "scale_width", 0
                    ), AppSingleton.getPreference().getInt(
                        "scale_height", 0
                    )
                )
            ) {
              (context as Main).restartUi()
            }
            (parent as ViewGroup).removeView(this)
          }
        }
      }

  internal val mAdapter = SettingsAdapter()
  private val lLayout = LinearLayout(context)
  private val lTop = FrameLayout(context)
  private var mRecyclerView: RecyclerView
  private val mBack: ImageView
  private val mText: TextView
  private val lang: String
  private val scale: Pair<Int, Int>

  /**
   * Counts quick taps on the version item; the toggle fires only when the count lands on exactly
   * 5. The first tap always resets to 0 because mDevelopLast starts at 0, so six quick taps flip
   * developer mode, and further quick taps push the count past 5 without toggling again.
   */
  private var mDevelopCount = 0
      set(value) {
        field = value
        if (value == 5) {
          val isDebug = Settings.toggleDevel()
          Snackbar.make(
              this, resources.getString(
              if (isDebug) {
                R.string.settings_debug_on
              } else {
                R.string.settings_debug_off
              }
          ), Snackbar.LENGTH_SHORT
          ).show()
        }
      }
  /**
   * Time in milliseconds of the previous version-number tap.
   */
  private var mDevelopLast = 0L


  init {
    mChangeAnimator = ValueAnimator()
    // The cast to Float holds because onChange only ever uses setFloatValues.
    mChangeAnimator.addUpdateListener { animation -> mChangeFraction = animation.animatedValue as Float }

    mAdapter.listener = this

    // A tap on the title bar acts as Back, but only below the root level; it runs the same steps
    // as the Back key in onKeyUp.
    lTop.setOnClickListener {
      if (mAdapter.hasParent) {
        onPreChange()
        mAdapter.onBack()
        onChange(-1)
        updateTitle()
      }
    }

    mBack = ImageView(context)
    // For example, at density 2 the 56dp size becomes 112px and the 16dp offset becomes 32px,
    // giving a 144x112px icon area with 64px left padding.
    var size = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP, 56f, mBack.resources.displayMetrics
    ).toInt()
    var offs = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP, 16f, mBack.resources.displayMetrics
    ).toInt()
    mBack.layoutParams = LayoutParams(size + offs, size).apply {
      gravity = Gravity.BOTTOM
    }
    mBack.setPadding(offs * 2, offs, offs, offs)
    mBack.setImageResource(R.drawable.ic_arrow_back)
    // Hidden at the root level; updateChangePosition shows it only while hasParent is true.
    mBack.alpha = 0f
    lTop.addView(mBack)

    mText = TextView(context)
    mText.layoutParams = LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    mText.gravity = Gravity.BOTTOM
    offs = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP, 16f, mText.resources.displayMetrics
    ).toInt()
    mText.setPadding(offs * 2, offs, offs, offs)
    mText.setTextSize(
        TypedValue.COMPLEX_UNIT_PX, TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP, 22f, mText.resources.displayMetrics
    )
    )
    mText.setTextColor(V2Helper.getColor(0.87f, Color.WHITE))
    mText.typeface = Typefaces.getTypefase(true)
    lTop.addView(mText)

    mRecyclerView = RecyclerView(context)
    mRecyclerView.adapter = mAdapter
    mRecyclerView.layoutManager = LinearLayoutManager(context)
    mRecyclerView.clipChildren = false
    mRecyclerView.layoutParams = LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    offs = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP, 16f, mRecyclerView.resources.displayMetrics
    ).toInt()
    mRecyclerView.setPadding(0, offs, 0, offs)

    // Snapshot of language and scale, compared with current values when the panel closes.
    lang = AppSingleton.getLang()
    scale = Pair(
        AppSingleton.getPreference().getInt("scale_width", 0),
        AppSingleton.getPreference().getInt("scale_height", 0)
    )

    val pWidth = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP, 480f, getResources().displayMetrics
    ).toInt()
    lLayout.layoutParams = LayoutParams(pWidth, ViewGroup.LayoutParams.MATCH_PARENT)
    lLayout.orientation = LinearLayout.VERTICAL
    lLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.blue_grey_900))
    // lLayout.width is 0 until the first layout pass, so the column is repositioned whenever its
    // bounds change.
    lLayout.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ -> updatePosition() }

    // View elevation exists only from Lollipop onward.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      val eleated = TypedValue.applyDimension(
          TypedValue.COMPLEX_UNIT_DIP, 3F, getResources().displayMetrics
      )
      lTop.setElevation(eleated)
    }
    lTop.setBackgroundColor(ContextCompat.getColor(context, R.color.blue_grey_800))
    size = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP, 120F, resources.displayMetrics
    ).toInt()
    lTop.layoutParams = LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, size)
    lLayout.addView(lTop)
    lLayout.addView(mRecyclerView)

    addView(lLayout)
    layoutParams = LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)

    updateTitle()
  }

  /**
   * The sign of the fraction gives the direction: +1 starts the new level one width to the right,
   * -1 one width to the left. Alpha is 1 minus the absolute value, so at 0.5 the list is offset by
   * half its width and half transparent. While nested, the title shifts right by half the back
   * icon's width.
   */
  private fun updateChangePosition() {
    val absFraction = Math.abs(mChangeFraction)
    if (mAdapter.hasParent) {
      mBack.alpha = 1 - absFraction
      mBack.x = mText.width * mChangeFraction
      mText.x = mBack.x + mBack.width / 2
    } else {
      mBack.alpha = 0f
      mText.x = mText.width * mChangeFraction
    }
    mText.alpha = 1 - absFraction
    mRecyclerView.x = mRecyclerView.width * mChangeFraction
    mRecyclerView.alpha = 1 - absFraction
  }

  override fun onClick(item: Settings.SettingsItem?) {
    // -1 makes the test false when the item or its children list is null.
    if ((item?.childrenItems?.size ?: -1) > 0) {
      onPreChange()
      mAdapter.makeItems(item!!)
      updateTitle()
      onChange(1)
    } else if (item?.name != null) {
      when (item.name) {
        "settings.exit" -> run {
          // Closes the UI before the activity exits.
          UiDriver.setOpen(false)
          (context as Main).exitAndClear()
        }
        "settings.app.version.number" -> {
          val now = System.currentTimeMillis()
          // A tap within twice the system double-tap timeout of the previous one counts; a slower
          // tap resets the count.
          if (now - mDevelopLast < ViewConfiguration.getDoubleTapTimeout() * 2) {
            mDevelopCount++
          } else {
            mDevelopCount = 0
          }
          mDevelopLast = now
        }
        "settings.app.version.beta" -> {
          var done = false
          val intent = Intent(
              Intent.ACTION_VIEW, Uri.parse("https://play.google.com/apps/testing/${context.packageName}")
          ).addFlags(0x48000000)
          // The activity start can still throw; both failure paths fall through to the snackbar.
          if (canUseIntent(intent)) {
            try {
              context.startActivity(intent)
              done = true
            } catch (ex: Exception) {
            }
          }
          if (!done) {
            Snackbar.make(
                this, resources.getString(R.string.settings_app_version_beta_send), Snackbar.LENGTH_SHORT
            ).show()
          }

        }
        "settings.app.version.update" -> run {
          // Above this release threshold the UI closes and Auth waits for a version; otherwise
          // only a working indicator is shown while the check runs.
          if (Versions.releaseNumber > 19052001) {
            UiDriver.setOpen(false)
            Auth.state = Auth.States.STATE_VERSION_WAIT
          } else {
            UiDriver.setWorking(true)
          }
          // Both success callbacks set the same description: the release number when it is above
          // the threshold, otherwise the last-check time. The adapter refresh is posted to the
          // main looper so it runs on the UI thread.
          Versions.check(object : Versions.CheckCallback {
            override fun onSuccess() {
              val release = Versions.releaseNumber
              if (release > 19052001) {
                item.description = R.string.settings_app_version_number_update
                item.formatValueDescription = (release)
              } else {
                item.description = R.string.settings_app_version_update_description_last
                item.formatValueDescription = (
                    SimpleDateFormat("dd MMMM yyyy HH:mm", AppSingleton.getLocale()).format(
                        Date(Versions.lastChecking)
                    )
                )
              }
              UiDriver.setWorking(false)
              Handler(Looper.getMainLooper()).post { mAdapter.notifyItemChanged(item) }
            }

            override fun issetNewVersion() {
              val release = Versions.releaseNumber
              if (release > 19052001) {
                item.description = R.string.settings_app_version_number_update
                item.formatValueDescription = (release)
              } else {
                item.description = R.string.settings_app_version_update_description_last
                item.formatValueDescription = (
                    SimpleDateFormat("dd MMMM yyyy HH:mm", AppSingleton.getLocale()).format(
                        Date(Versions.lastChecking)
                    )
                )
              }
              UiDriver.setWorking(false)
              Handler(Looper.getMainLooper()).post { mAdapter.notifyItemChanged(item) }
            }

            override fun onError() {
              Snackbar.make(this@SettingsPanel, "Error ${Versions.error}", Snackbar.LENGTH_SHORT).show()
              UiDriver.setWorking(false)
            }
          })
        }
        "settings.debug.alpha.update" -> run {
          // Clearing the last-check time before restarting Auth forces a fresh check.
          Versions.lastChecking = 0L
          Auth.callRestart()
        }
        else -> {
          // Named items with no handler end here.
          Snackbar.make(this, "TODO", Snackbar.LENGTH_SHORT).show()
          Log.e(javaClass.simpleName, "Item name ${item.name}")
        }
      }
    } else {
      // Items without a name are option values; they are handled by their parent's name
      val parent = item?.parent
      if (item != null && parent != null) {
        when (parent.name) {
          "settings.debug.alpha.check" -> {
            parent.value = item.value
            return
          }
          "settings.autooff" -> {
            // Auto-off is enabled only for the value "auto".
            Data.getInstance().isAutoOff = item.value == "auto"
            parent.value = item.value
            return
          }
          "settings.display.lang" -> run {
            // The parent name doubles as the preference key. The items are rebuilt so titles show
            // in the new language, and the full restart happens on close through the lang
            // comparison.
            AppSingleton.getPreference().edit().putString(parent.name, item.value).apply()
            AppSingleton.updateContext(context)
            parent.value = item.value
            updateTitle()
            mAdapter.makeItems(parent)
            return
          }
          "settings.display.listType" -> run {
            AppSingleton.getPreference().edit().putString(parent.name, item.value).apply()
            val width: Int
            val height: Int
            // "normal" maps to 1280x720 and every other value to 1056x594; the new stored scale
            // then differs from the snapshot and restarts the UI on close.
            if (item.value == "normal") {
              width = 1280
              height = 720
            } else {
              width = 1056
              height = 594
            }
            AppSingleton.getPreference().edit().putInt("scale_height", height)
                .putInt("scale_width", width).apply()
            AppSingleton.updateScale()
            AppSingleton.updateContext(context)
            // Clearing the pool stops views sized for the old scale from being reused.
            mRecyclerView.recycledViewPool.clear()
            mAdapter.notifyDataSetChanged()
            updateSize()
            return
          }
          "setting.system.fullscreen" -> run {
            AppSingleton.getPreference().edit().putString(parent.name, item.value).apply()
            V2Helper.hideSystemUi(context as Activity, true)
            return
          }
          "setting.system.navbar" -> run {
            AppSingleton.getPreference().edit().putString(parent.name, item.value).apply()
            V2Helper.hideSystemUi(context as Activity, true)
            return
          }
          "setting.system.dpad" -> run {
            AppSingleton.getPreference().edit().putString(parent.name, item.value).apply()
            // Reverse D-pad is on only for the string "true".
            Settings.isReverseDpad = item.value == "true"
            return
          }
          "setting.system.sounds" -> run {
            parent.value = item.value
            return
          }
          "settings.play.bitrate" -> run {
            AppSingleton.getPreference().edit().putString(parent.name, item.value).apply()
            // Saves the bitrate first so the player rebuilds its URL from the new value.
            Player.getInstance().updateUrl()
            return
          }
          "settings.display.backPlay" -> run {
            parent.value = item.value
            return
          }
        }
      }
      Snackbar.make(this, "TODO", Snackbar.LENGTH_SHORT).show()
      Log.e(javaClass.simpleName, "Parent name ${item?.parent?.name}, value=${item?.value}")
    }
  }

  /**
   * Returns true if any resolving activity comes from a package whose name does not contain
   * "frameworkpackagestubs"; matches only from such packages count as unusable.
   */
  private fun canUseIntent(intent: Intent): Boolean {
    val list = context.packageManager.queryIntentActivities(intent, 0)
    return list.any { !it.activityInfo.packageName.contains("frameworkpackagestubs") }
  }

  /**
   * Reapplies the dp-based sizes from init after updateScale and updateContext have changed the
   * display metrics.
   */
  private fun updateSize() {
    var offs = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16f, mText.resources.displayMetrics).toInt()
    mText.setPadding(offs * 2, offs, offs, offs)
    mText.setTextSize(
        TypedValue.COMPLEX_UNIT_PX, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 22f, mText.resources.displayMetrics)
    )
    var params = lLayout.layoutParams
    params.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 480f, resources.displayMetrics).toInt()
    params = lTop.layoutParams
    params.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 120F, resources.displayMetrics).toInt()
    requestLayout()
  }

  /**
   * Only decreasing values are mirrored here, so the panel follows closing movement;
   * onUiChangePanelsFraction drives opening.
   */
  override fun onUiOpenFraction(oldValue: Float, newValue: Float) {
    if (oldValue > newValue) {
      mOpenFraction = newValue
    }
  }

  override fun onUiChangePanelsFraction(animatedFraction: Float) {
    mOpenFraction = animatedFraction
  }

  /**
   * Syncs to the driver's current fraction when attached.
   */
  override fun onAttachedToWindow() {
    UiDriver.registerObserver(this)
    mOpenFraction = UiDriver.getOpenFraction()

    super.onAttachedToWindow()

    updatePosition()
  }

  override fun onDetachedFromWindow() {
    UiDriver.unregisterObserver(this)
    super.onDetachedFromWindow()
  }

  override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
    super.onSizeChanged(w, h, oldw, oldh)
    updatePosition()
  }

  /**
   * For example, with a 1920px-wide view, a 960px column and fraction 0.5, x is 1920 - 480 = 1440.
   * The parent check skips positioning while the panel is detached.
   */
  private fun updatePosition() {
    if (parent is ViewGroup) {
      lLayout.x = (width - lLayout.width * mOpenFraction)
    }
  }

  /**
   * Up and Down are always consumed on key down; selection and Back act on key up.
   */
  override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
    return when (keyCode) {
      KeyEvent.KEYCODE_DPAD_UP -> run {
        mAdapter.onUp()
        true
      }
      KeyEvent.KEYCODE_DPAD_DOWN -> run {
        mAdapter.onDown()
        true
      }
      else -> super.onKeyDown(keyCode, event)
    }
  }

  override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
    return when (keyCode) {
      KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_DPAD_RIGHT -> run {
        mAdapter.onEnter()
        true
      }
      // Left and Back are consumed only when nested; at the root they go to super, so the activity
      // handles them.
      KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_BACK -> when {
        mAdapter.hasParent -> {
          onPreChange()
          mAdapter.onBack()
          onChange(-1)
          updateTitle()
          true
        }
        else -> super.onKeyUp(keyCode, event)
      }
      else -> super.onKeyUp(keyCode, event)
    }
  }

  /**
   * dir is +1 when going deeper and -1 when going back. Cancelling first makes an interrupted
   * transition restart from full offset.
   */
  private fun onChange(dir: Int) {
    mChangeAnimator.cancel()
    mChangeAnimator.setFloatValues(dir.toFloat(), 0f)
    mChangeAnimator.start()
  }

  private fun onPreChange() {

  }

  /**
   * The title comes from the adapter's current level.
   */
  private fun updateTitle() {
    mText.setText(mAdapter.getTitle())
  }
}
