package navigation

import android.animation.ValueAnimator
import androidx.lifecycle.MutableLiveData

/**
 * Which section of the K3 main screen is open over the player (the left lists, the right panel or
 * the player's controls) and how far each one is open. The host (MainLayout) makes a section's
 * view ready; then its fraction runs to 1, while the one closed runs to 0.
 */
object ScreenState {
    enum class Section { NONE, LEFT, RIGHT, PLAYER }

    interface Host {
        fun requestScreen(section: Section, callback: () -> Unit)

        /** The left lists' column is to be checked against the list shown. */
        fun checkChannelsView() {}

        /** A section's page [index] was chosen or took the focus. */
        fun onSectionChanged(index: Int, hasFocus: Boolean) {}
        fun onSectionFocus(index: Int, hasFocus: Boolean) {}
    }

    /** One section: how far it is open, 0..1. */
    open class Panel {
        val fraction = MutableLiveData(0f)
        private val animator = ValueAnimator().apply {
            duration = 250
            addUpdateListener { fraction.value = it.animatedValue as Float }
        }

        fun animateTo(target: Float) {
            animator.cancel()
            animator.setFloatValues(fraction.value ?: 0f, target)
            animator.start()
        }
    }

    /** The player's controls: the remote key that opened them, and whether they open with the list. */
    class PlayerPanel : Panel() {
        var keyCode = 0
        var autoOpenPlayerList = false
    }

    /** The right panel: the page it opens on (its name and argument), at first the profile. */
    class RightPanel : Panel() {
        val page = MutableLiveData<Pair<String, Any?>>(Pair("profile", null))
    }

    val left = Panel()
    val right = RightPanel()
    val player = PlayerPanel()
    var host: Host? = null
    var section = Section.NONE
        private set

    private fun panel(section: Section) = when (section) {
        Section.LEFT -> left
        Section.RIGHT -> right
        Section.PLAYER -> player
        Section.NONE -> null
    }

    fun show(section: Section) {
        if (this.section == section) return
        panel(this.section)?.animateTo(0f)
        this.section = section
        val panel = panel(section) ?: return
        val host = host
        if (host == null) panel.animateTo(1f) else host.requestScreen(section) {
            if (this.section == section) panel.animateTo(1f)
        }
    }
}
