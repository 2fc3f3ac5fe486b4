/*
 * Shows the player settings button with a badge, drawn as its foreground, that names the current
 * stream quality or, in child lock mode, the source name. While attached it is registered in
 * ChildLock.listeners. Attach, stream-change and error events all set the badge text through
 * updateBadges, and scale events resize the badge.
 */
package tv.zaltato.android.ui.player.settings_button

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import com.google.android.exoplayer2.Format
import drawables.BadgeDrawable
import player.ChildLock
import tv.zaltato.android.R
import tv.zaltato.android.internal.Playlist

class PlayerSettingsButton @JvmOverloads constructor(
  context: Context,
  attrs: AttributeSet?
) : FrameLayout(context, attrs), ChildLock.Listener {
  val badges = BadgeDrawable(context)

  internal lateinit var btn: View
  var onOpen: ((Boolean) -> Unit)? = null

  companion object {
    const val DEFAULT_VALUE = 0
  }

  init {
    foreground = badges
    clipChildren = false
    clipToPadding = false
    isFocusable = true
  }



  //слушатель сост. лок. режима
  override fun onAttachedToWindow() {
    // On attach, the badge is first synced to the state ChildLock already holds, because events
    // that fired while the view was detached never reached it; only then is the view registered as
    // a listener.
    val stream = ChildLock.activeFormat

    updateBadges(stream?.first)

    val scale = ChildLock.scale
    if (badges.scale != scale) {
      badges.scale = scale
      badges.invalidateSelf()
    }
    // The matching removal is in onDetachedFromWindow, so a detached view gets no callbacks.
    ChildLock.listeners.add(this)

    super.onAttachedToWindow()
  }
  override fun onDetachedFromWindow() {
    super.onDetachedFromWindow()
    ChildLock.listeners.remove(this)
  }

  //новое или ошибка
  private fun updateBadges(stream: Format?) {
    badges.text = if (stream != null) {
      var text: String

      // если включен детский режим, то берем имя источника если заданы несколько
      if (ChildLock.enabled) {
        // The source name is split on single spaces. "Main HD" gives "HD" and a one-word name is
        // used as is. Both cases set the text and return directly, skipping the outer assignment.
        // Three or more words, or no name, fall through to the quality rules.
        Playlist.activeChannel?.streams?.source?.name?.split(" ")
          ?.let {
            if (it.size == 2) {
              badges.text = it[1]
              return
            } else if (it.size == 1) {
              badges.text = it[0]
              return
            }
          }
      }

      when {
        // A height of 360 or less gives an empty badge even when a label is set. Otherwise the
        // label wins; without one, 1080 or 720 gives "HD" and 480 gives "HQ".
        stream.height <= 360 -> text = ""
        stream.label != null -> text = stream.label!!
        stream.height >= 1_080 -> text = "HD"
        stream.height >= 720 -> text = "HD"
        stream.height > 360 -> text = "HQ"
        else -> text = "SD"
      }
      text
    } else {
      ""
    }
  }

  //изменения масштабирования
  override fun onScaleChanged(scale: Float) {
    if (badges.scale != scale) {
      badges.scale = scale
      badges.invalidateSelf()
    }
  }

  //ошибки
  override fun onError(code: Int, message: String) {
    val stream = ChildLock.activeFormat
    updateBadges(stream?.first)
  }

  //ивенты при переключении трансляции
  override fun onStreamChanged(source: Int, stream: Int, format: Format?) {
    updateBadges(format)
  }

  /**
   * Every focus request is passed to btn and reported as granted. btn is only assigned in
   * onFinishInflate, so this must not run before inflation ends.
   */
  override fun requestFocus(direction: Int, previouslyFocusedRect: Rect?): Boolean {
    // redirect focus to the settings button
    btn.requestFocus()
    return true
  }

  override fun onFinishInflate() {
    super.onFinishInflate()

    // The inflated layout must contain btnPlaySettings, or the lateinit btn stays unset.
    btn = findViewById(R.id.btnPlaySettings);
    btn.setOnClickListener {
      onOpen?.invoke(true)
    }
  }
}
