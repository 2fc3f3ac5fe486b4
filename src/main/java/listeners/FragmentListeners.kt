package listeners

import android.view.View
import android.view.animation.Animation
import tv.zaltato.channel_list.ChannelListFragment

/** The end of a screen's enter animation: the channel list (screen 3) starts loading once. */
class FragmentAnimationListener(private val fragment: ChannelListFragment, private val screen: Int) : Animation.AnimationListener {
    override fun onAnimationStart(animation: Animation) {}
    override fun onAnimationRepeat(animation: Animation) {}

    override fun onAnimationEnd(animation: Animation) {
        if (screen == 3 && !fragment.modelLoaded && fragment.ottService.isAvailable()) fragment.startLoading()
    }
}

/** A click on the channel list's filter description clears the filter (filtering off). */
class DescriptionListener(private val fragment: ChannelListFragment, private val kind: Int) : View.OnClickListener {
    override fun onClick(v: View) = fragment.viewModel.setFiltering(false)
}
