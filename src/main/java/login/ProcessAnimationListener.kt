package login

import android.view.animation.Animation
import tv.zaltato.zaltato_me.ui.process.ProcessFragment

/** The sign-in process screen's enter animation: the sign-in starts once it has ended. */
class ProcessAnimationListener(private val fragment: ProcessFragment, private val id: Int) : Animation.AnimationListener {
    override fun onAnimationStart(animation: Animation) {}

    override fun onAnimationRepeat(animation: Animation) {}

    override fun onAnimationEnd(animation: Animation) = fragment.startAuthByType()
}
