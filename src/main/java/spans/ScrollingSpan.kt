package spans

/** A text span that animates: it asks the view showing it to redraw through [callback]. */
interface ScrollingSpan {
    var callback: (() -> Unit)?
}
