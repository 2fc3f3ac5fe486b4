package tv.zaltato.android.v2.ui.left.root

/**
 * The root list's default item animation (DefaultItemAnimator's), for animators that change only
 * some of its steps.
 */
open class RootRecyclerDefaultAnimator<T : RootRecyclerDefaultAnimator<T>> : RootRecyclerBaseAnimator<T>()
