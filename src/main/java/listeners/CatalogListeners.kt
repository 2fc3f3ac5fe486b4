package listeners

import android.view.animation.Animation
import tv.zaltato.catalog.CatalogFragment

/** The end of the catalogue's enter animation marks it entered. */
class EnterAnimationListener(private val fragment: CatalogFragment, private val screen: Int) : Animation.AnimationListener {
    override fun onAnimationStart(animation: Animation) {}
    override fun onAnimationRepeat(animation: Animation) {}
    override fun onAnimationEnd(animation: Animation) = fragment.markEntered()
}

/** The catalogue's listeners: case 1, the root menu's open request (the model animates it); 11, a key or touch on the screen marks it entered. */
class FragmentListener(private val fragment: CatalogFragment, private val case: Int) : (Boolean) -> Unit, () -> Unit {
    override fun invoke(open: Boolean) = fragment.catalogModel.setExpanded(open)
    override fun invoke() = fragment.markEntered()
}
