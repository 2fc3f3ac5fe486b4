/*
 * Counts down from 60 once a second while a timer sound plays, lowering the player's volume in
 * step with the time left, then restores the player, navigates up and finishes the activity.
 * onResume reads the current volume, resets the view's counter, starts the sound and schedules the
 * first tick. Each tick reschedules itself through the main-thread handler. onPause stops the
 * sound, puts the saved volume back and cancels any pending tick, so leaving the screen
 * mid-countdown leaves the volume as it was.
 */
package tv.zaltato.android.ui.auto_close

import android.media.MediaPlayer
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.OnBackPressedCallback
import dagger.hilt.android.internal.managers.ViewComponentManager
import javax.inject.Inject
import androidx.navigation.fragment.findNavController
import base.BaseFragment
import player.PlayerUtils
import tv.zaltato.android.R
import player.PlayerControl
import player.PlayerControl2
import player.PlayerStates

class AutoCloseFragment : BaseFragment(0) {

    private var volume = 0f
    private val timerMax = 60
    private val handler = Handler(Looper.getMainLooper())

    @Inject
    lateinit var playerControl: PlayerControl

    @Inject
    lateinit var playerStates: PlayerStates

    private var mediaPlayer: MediaPlayer? = null

    private fun tick() {
        // Clearing pending callbacks first keeps a single tick chain alive, even if tick is
        // reached from more than one scheduled post.
        handler.removeCallbacksAndMessages(null)
        (view as AutoCloseView?)?.apply {
            val time = timerTime
            // The volume scales linearly with the time left; with volume 0.8 and 30 seconds left
            // it is set to 30/60*0.8 = 0.4, then the counter drops to 29 and it is set to about
            // 0.387.
            if (time > 0) {
                (playerControl as PlayerControl2).volumeBar.applyVolume(time / timerMax.toFloat() * volume)
                timerTime = time - 1
                (playerControl as PlayerControl2).volumeBar.applyVolume(timerTime / timerMax.toFloat() * volume)
                this@AutoCloseFragment.handler.postDelayed({
                    tick()
                }, 1000)
            } else {
                // When the counter reaches zero, the player state is restored before leaving the
                // screen and closing the activity.
                PlayerUtils.restore(playerControl)
                findNavController().navigateUp()
                activity?.finish()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        activity?.onBackPressedDispatcher?.addCallback(
            this,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    findNavController().navigateUp()
                }
            }
        )
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = AutoCloseView(context as ViewComponentManager.FragmentContextWrapper?).apply {
        setOnClickListener { findNavController().navigateUp() }
    }

    override fun onPause() {
        super.onPause()
        mediaPlayer?.apply { stop(); release() }
        (playerControl as PlayerControl2).volumeBar.applyVolume(volume)
        handler.removeCallbacksAndMessages(null)
    }

    override fun onResume() {
        super.onResume()
        // This volume is the baseline that each tick scales down and that onPause writes back.
        volume = (playerStates as PlayerControl2).volumeState.value
        (view as AutoCloseView).timerTime = timerMax
        mediaPlayer = MediaPlayer.create(requireContext(), R.raw.timer).apply {
            // If starting the sound throws, the screen closes the same way the countdown end does.
            try {
                start()
            } catch (e: Exception) {
                findNavController().navigateUp()
                activity?.finish()
            }
        }
        // Clearing before posting stops a repeated resume from starting a second countdown chain.
        handler.removeCallbacksAndMessages(null)
        handler.postDelayed({
            tick()
        }, 1000)
    }
}
