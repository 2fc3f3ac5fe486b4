/*
 * A FrameLayout subclass with no behaviour of its own. Its three constructors forward to
 * FrameLayout's matching constructors for creation in code and by XML inflation.
 */
package tv.zaltato.android.v2.ui.top

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

class ChannelRecyclerView : FrameLayout {

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle)

}
