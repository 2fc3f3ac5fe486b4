package mainscreen

/** A view over the K3 main screen that one back press dismisses (UiFragment's dashboard stage). */
interface DismissableView {
    fun dismiss()
}
