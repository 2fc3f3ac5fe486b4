/*
 * Drives the fade of the player's controls. setFadeTarget animates an alpha value toward a target,
 * and any non-zero target is undone later by a setFadeTarget(0) posted on a main-thread Handler.
 * visible is true only while the target is 0, and controlsVisible decides whether that return to 0
 * is queued at all.
 */
package tv.zaltato.media_player.data

import android.animation.ValueAnimator
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.ViewModel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import settings.Settings
import settings.UserSettings

internal class PlayerInterfaceModel(private val settings: Settings) : ViewModel() {

    private val handler = Handler(Looper.getMainLooper())
    var controlsVisible = true
        /**
         * Only a real change re-runs scheduleHide. That call cancels the pending reset and, when
         * the controls are now hidden, queues none.
         */
        @JvmName("changeControlsVisible") set(visible) {
            if (field != visible) {
                field = visible
                scheduleHide(0L)
            }
        }

    private var fadeTarget = 0
    var autoHide = false

    private val _alpha = MutableStateFlow(fadeTarget.toFloat())
    val alpha: StateFlow<Float> = _alpha.asStateFlow()

    private val fadeAnimator = ValueAnimator()
    private val _visible = MutableStateFlow(true)
    val visible: StateFlow<Boolean> = _visible.asStateFlow()

    val alphaFlow: StateFlow<Float> get() = alpha

    /** The picture behind the audio player's controls; no file of the tree gives one. */
    val backgroundImage = MutableStateFlow<Bitmap?>(null)

    fun setControlsVisible(visible: Boolean) {
        controlsVisible = visible
    }

    init {
        fadeAnimator.addUpdateListener { animation ->
            _alpha.value = animation.animatedValue as Float
        }
    }

    fun setFadeTarget(target: Int) {
        if (target == fadeTarget) return
        fadeTarget = target
        fadeAnimator.setFloatValues(_alpha.value, fadeTarget.toFloat())
        fadeAnimator.start()

        _visible.value = fadeTarget == 0
        // Going back to 0 marks the controls visible instead of scheduling anything.
        if (fadeTarget != 0) scheduleHide(fadeAnimator.duration) else controlsVisible = true
    }

    fun scheduleHide(delay: Long) {
        // Clearing every pending post first keeps at most one reset queued. For example, with a
        // 3000 ms hide timeout and a 300 ms animator duration, setFadeTarget(1) queues
        // setFadeTarget(0) to run after 3300 ms.
        handler.removeCallbacksAndMessages(null)
        // the configured hide timeout is added on top of the given delay
        if (fadeTarget != 0 && controlsVisible) {
            handler.postDelayed(
                { setFadeTarget(0) },
                (settings as UserSettings).autoHide.delay + delay
            )
        }
    }

    override fun onCleared() {
        // Drops any queued reset so that it cannot call setFadeTarget after the model is cleared.
        handler.removeCallbacksAndMessages(null)
        fadeAnimator.cancel()
        super.onCleared()
    }
}
