package base

import android.content.Context
import android.util.AttributeSet
import android.view.View

/** The Hilt screens' base for self-drawn views; the third argument is the view's layer type. */
open class BaseView(context: Context, attrs: AttributeSet?, layerType: Int) : View(context, attrs) {
    init {
        setLayerType(layerType, null)
    }
}
