package dashboard

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import androidx.annotation.LayoutRes

/**
 * A dashboard widget card: its layout is inflated into it when it is first attached, then handed
 * to [bindViews].
 */
abstract class DashboardCardView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {

    var isInflated = false
        private set

    @LayoutRes
    abstract fun getLayoutId(): Int

    abstract fun bindViews(view: View)

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (!isInflated) {
            val view = LayoutInflater.from(context).inflate(getLayoutId(), this, false)
            addView(view)
            isInflated = true
            bindViews(view)
        }
    }
}
