/*
 * A full-screen view takes every key event, fades in when it is attached to a window, and fades
 * out when the back key is released. After the fade-out it calls addPopUpView(null) on the Main
 * activity. antimateBackground is a fixed false, so both fades animate the view's alpha over a
 * solid backColor. The opened flag lets onClose run only once per opening.
 */
package tv.zaltato.android.view

import android.animation.Animator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.KeyEvent

import androidx.annotation.AttrRes

import tv.zaltato.android.activity.Main

open class FullScreenPopUpView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, @AttrRes defStyleAttr: Int = 0) : android.view.View(context, attrs, defStyleAttr) {
    protected var backColor = 0x91000000.toInt()
    var opened = false
    val antimateBackground = false

    /**
     * Called on each frame of the opening animation with the animated fraction, from 0 to 1. It is
     * not called while closing.
     */
    open fun onOpenFraction(fraction: Float){

    }

    /**
     * Returning true for every key stops key events from reaching other handlers while this view
     * receives them.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        return true
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK){
            onClose()
            return true
        }
        return true
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // opened is set before the fade starts, so pressing back during the fade-in can still
        // close the view.
        opened = true
        if (!antimateBackground) {
            setBackgroundColor(backColor)
            // Alpha starts at 0 so the first frame does not show the view fully opaque.
            setAlpha(0f)
        }
        val anim = ValueAnimator.ofFloat(0f,1f)
        anim.addUpdateListener {
            val c = it.animatedValue as Float
            if (antimateBackground) {
                setBackgroundColor(Color.argb((c * Color.alpha(backColor)).toInt(), Color.red(backColor), Color.green(backColor), Color.blue(backColor)))
            } else {
                setAlpha(c)
            }
            onOpenFraction(it.animatedFraction)
        }
        anim.addListener(object: Animator.AnimatorListener{
            override fun onAnimationEnd(animation: Animator?) {
                // Clearing the listeners at the end releases the lambdas that capture this view.
                anim.removeAllUpdateListeners()
                anim.removeAllListeners()
            }

            override fun onAnimationCancel(animation: Animator?) {

            }

            override fun onAnimationRepeat(animation: Animator?) {

            }

            override fun onAnimationStart(animation: Animator?) {

            }

        })
        anim.start()
    }

    internal fun onClose(){
        // A second call during the fade-out returns here, so addPopUpView(null) runs at most once
        // per opening.
        if (!opened) return
        opened = false
        // The fade-out always starts from 1, however far the fade-in had got.
        val anim = ValueAnimator.ofFloat(1f, 0f)
        anim.addUpdateListener {
            val c = it.animatedValue as Float
            if (antimateBackground) {
                setBackgroundColor(Color.argb((c * Color.alpha(backColor)).toInt(), Color.red(backColor), Color.green(backColor), Color.blue(backColor)))
            } else {
                setAlpha(c)
            }
        }
        anim.addListener(object: Animator.AnimatorListener{
            override fun onAnimationEnd(animation: Animator?) {
                anim.removeAllUpdateListeners()
                anim.removeAllListeners()
                // addPopUpView(null) is called only when the context is Main.
                if (context is Main)
                    (context as Main).addPopUpView(null)
            }

            override fun onAnimationCancel(animation: Animator?) {

            }

            override fun onAnimationRepeat(animation: Animator?) {

            }

            override fun onAnimationStart(animation: Animator?) {

            }

        })
        anim.start()
    }
}
