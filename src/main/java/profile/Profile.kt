package profile

import android.animation.ValueAnimator
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.view.View
import android.view.ViewGroup
import androidx.core.graphics.ColorUtils
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.target.Target
import com.bumptech.glide.request.transition.Transition
import com.google.android.material.floatingactionbutton.FloatingActionButton
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.launch
import me.zaltato.android.ZaltatoMeSdk
import poster.PosterState
import tv.zaltato.android.data.Auth
import tv.zaltato.cabinet.profile.ProfileFragment
import tv.zaltato.cabinet.profile.ProfileModel

/** Where the profile's poster comes from: its images. */
class PosterSource(val images: PosterState)

/** An image loaded at [width] × [height] into [result]; null when it fails or is cleared. */
open class SizedBitmapTarget(private val result: CompletableDeferred<Bitmap?>, width: Int, height: Int) : CustomTarget<Bitmap>(width, height) {
    override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
        result.complete(resource)
    }

    override fun onLoadFailed(errorDrawable: Drawable?) {
        result.complete(null)
    }

    override fun onLoadCleared(placeholder: Drawable?) {
        result.complete(null)
    }
}

/** An image loaded at its own size into [result]. */
class BitmapTarget(result: CompletableDeferred<Bitmap?>) : SizedBitmapTarget(result, Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL)

/** A step of the profile button's colour animation: [kind] 0 the icon's tint, 1 the background's. */
class ColorUpdateListener(private val from: Int, private val to: Int, private val fab: FloatingActionButton, private val kind: Int) : ValueAnimator.AnimatorUpdateListener {
    override fun onAnimationUpdate(animation: ValueAnimator) {
        val color = ColorStateList.valueOf(ColorUtils.blendARGB(from, to, animation.animatedValue as Float))
        if (kind == 0) fab.imageTintList = color else fab.backgroundTintList = color
    }
}

/** Focus leaving the profile's views goes where the profile page says. */
class ProfileLayoutListener(private val fragment: ProfileFragment) : layoutinput.InterfaceLayoutListener {
    override fun onFocusSearch(direction: Int, focused: View, container: ViewGroup): View? = fragment.findNextFocus(direction)
}

/** Once laid out: the page (0) takes the focus, the poster (1) can take it when it has a size. */
class ProfilePreDrawAction(private val view: View, private val fragment: ProfileFragment, private val kind: Int) : Runnable {
    override fun run() {
        when (kind) {
            0 -> if (fragment.isResumed) view.requestFocus(View.FOCUS_DOWN, Rect())
            else -> view.isFocusable = view.width > 0 && view.height > 0
        }
    }
}

/**
 * Clicks of the profile page: the page (0) gives the focus to its top, the card (1) and the edit
 * button (2) open the ZaltatoMe cabinet of the account, the change button (3) switches the profile.
 */
class ProfileClickListener(private val fragment: ProfileFragment, private val kind: Int) : View.OnClickListener {
    override fun onClick(view: View) {
        when (kind) {
            0 -> fragment.findNextFocus(View.FOCUS_UP)?.requestFocus()
            1, 2 -> ZaltatoMeSdk.getInstance(view.context).showCabinet(fragment.requireActivity(), CABINET_REQUEST, Auth.getAccountName())
            else -> fragment.lifecycleScope.launch { ViewModelProvider(fragment)[ProfileModel::class.java].resolveAccount() }
        }
    }

    companion object {
        /** The request code the main version uses for the cabinet (Main reloads the profile on it). */
        const val CABINET_REQUEST = 100
    }
}
