/*
 * Hosts the main full-screen layout and routes back presses, fragment animations, activity results
 * and profile actions according to the global ScreenState stage. onViewCreated gives the
 * MainLayout a callback that returns the activity-scoped MainModel, and onDestroyView clears it
 * again. Activity results and profile actions go to the posters layout inside the right layout.
 * onBackPressed either steps back inside the current stage, moves to Stage.NONE, or schedules that
 * move after the key repeat timeout.
 */
package tv.zaltato.android.ui

import mainscreen.DismissableView
import mainscreen.ScreenState
import mainscreen.ScreenState.Stage
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import androidx.annotation.Keep
import androidx.core.view.children
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import mainmodel.MainModel
import tv.zaltato.android.R
import tv.zaltato.android.ui.right.profile.OnProfileActionListener
import appcore.AppConfig
import appcore.ProgressProvider
import player.ChildLock

@Keep
class UiFragment : Fragment(), OnProfileActionListener {

    /**
     * Scoped to the host activity, so the same instance is shared with that activity's other
     * fragments and outlives this fragment's view.
     */
    private val mainModel by activityViewModels<MainModel>()

    /**
     * Kept as one instance so that removeCallbacks can cancel an earlier postDelayed of it.
     */
    private val closeStage = Runnable { ScreenState.transition(Stage.NONE) }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The root of ui_fragment_full must be a MainLayout, or this cast throws; it also
        // smart-casts view for the next line.
        view as MainLayout
        view.callDashboard = {
            mainModel
        }
    }

    /**
     * The result is dropped when there is no view, right layout or posters layout.
     */
    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        (view as? MainLayout)?.rightLayout?.postersLayout?.onActivityResult(requestCode, resultCode, data)
    }

    // The profile form's actions go to the form shown, as its activity results do.
    private val profileForm get() = (view as? MainLayout)?.rightLayout?.postersLayout as? OnProfileActionListener

    /**
     * Each of these three calls does nothing when no posters layout is shown or it does not
     * implement the listener.
     */
    override fun onActionClick(id: String, view: View, page: Int) { profileForm?.onActionClick(id, view, page) }

    override fun onIpChecked(id: String, checked: Boolean, page: Int) { profileForm?.onIpChecked(id, checked, page) }

    override fun onEndIconClick(id: String, view: View, page: Int) { profileForm?.onEndIconClick(id, view, page) }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // attachToRoot is false because the fragment manager adds the returned view itself.
        return inflater.inflate(R.layout.ui_fragment_full, container, false)
    }

    /**
     * Clears the callback set in onViewCreated; the nullable cast makes this a no-op when there is
     * no view.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        (view as MainLayout?)?.callDashboard = null
    }

    override fun onCreateAnimation(transit: Int, enter: Boolean, nextAnim: Int): Animation? {
        // Entering while a stage is already open plays no animation.
        if (enter && ScreenState.stage != Stage.NONE) {
            return null
        }

        return AnimationUtils.loadAnimation(context, if (enter) R.anim.fade_up else R.anim.fade_down).apply {
            setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationStart(animation: Animation?) {
                }

                override fun onAnimationEnd(animation: Animation?) {
                    // Only the exit animation resets the stage, and only once the fade has
                    // finished.
                    if (!enter) {
                        ScreenState.transition(Stage.NONE)
                    }
                }

                override fun onAnimationRepeat(animation: Animation?) {
                }
            })
        }
    }

    /**
     * Returns true when the press is consumed. Call it only while the view exists, because the
     * non-null cast throws otherwise.
     */
    fun onBackPressed(): Boolean {
        val main = view as MainLayout

        when (ScreenState.stage) {
            Stage.DASHBOARD -> {
                // Applies when nothing is in progress, the child lock is inactive and no lock
                // dialog is pending.
                if (!ProgressProvider.inProgress && ChildLock.lockedUntil < 0 && ChildLock.pendingDialog == null) {
                    if (AppConfig.values.enableCatchUp2) {
                        // a second press within the key repeat timeout cancels the pending action and is not consumed
                        main.handler.removeCallbacks(closeStage)
                        if (System.currentTimeMillis() - main.lastUpdateTime > ViewConfiguration.getKeyRepeatTimeout()) {
                            main.lastUpdateTime = System.currentTimeMillis()
                            main.handler.postDelayed(closeStage, ViewConfiguration.getKeyRepeatTimeout().toLong())
                            return true
                        }
                        return false
                    }

                    // Dismisses only the first DismissableView child in layout order per press;
                    // with none, the press is not consumed.
                    for (child in main.children) {
                        if (child is DismissableView) {
                            child.dismiss()
                            return true
                        }
                    }
                    return false
                }

                // With a 500 ms timeout, a press long after the last one posts closeStage for 500
                // ms and returns true; a second press 300 ms later removes it and returns false.
                main.handler.removeCallbacks(closeStage)
                if (System.currentTimeMillis() - main.lastUpdateTime <= ViewConfiguration.getKeyRepeatTimeout()) {
                    return false
                }
                main.lastUpdateTime = System.currentTimeMillis()
                main.handler.postDelayed(closeStage, ViewConfiguration.getKeyRepeatTimeout().toLong())
                return true
            }

            Stage.EPG -> {
                // move focus to the left root view
                if(!main.isInTouchMode && main.epgFraction > 0f && main.channelsView.list.focusState.focused) {
                    main.leftRootView.requestFocus()
                    return true
                }

                ScreenState.transition(Stage.NONE)
                return true
            }

            Stage.POSTERS -> {
                val posters = main.rightLayout?.postersLayout

                // The first press leaves stat mode and the next one closes the stage; the == true
                // check covers a missing posters layout.
                if (posters?.statMode == true) {
                    posters.statMode = false
                    return true
                }

                ScreenState.transition(Stage.NONE)
                return true
            }

            Stage.PLAYER -> {
                ScreenState.transition(Stage.NONE)
                return true
            }

            else -> {
                // NONE and other stages leave the press unconsumed.
                return false
            }
        }
    }
}
