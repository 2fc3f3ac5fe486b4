package tv.zaltato.android.ui.right

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.MotionEvent
import android.view.ViewGroup
import androidx.appcompat.content.res.AppCompatResources
import androidx.recyclerview.widget.RecyclerView
import tv.zaltato.android.v2.ui.common.RootItem
import adapter.ItemAdapterBase
import adapter.ItemViewHolder
import adapter.ListItem

/**
 * The right panel's section menu: one row a section (the main version's [RootItem]: its icon, and
 * its title once the menu is open), [closeWidth] wide with icons only and [openWidth] wide open (the
 * main version's root widths). A click on a row tells [setOnClick] its index; a touch on the menu
 * asks [setOnOpen] to open it.
 */
class RootRight(context: Context, attrs: AttributeSet?) : ItemAdapterBase(context, attrs) {
    class RowItem(id: Long, selected: Boolean, enabled: Boolean, val title: String, val idleIcon: Int, val activeIcon: Int) :
        ListItem(id, selected, enabled)

    /** Whether a section's changes were stored since the panel opened. */
    class SavedState {
        var saved = false
            private set

        fun markSaved() {
            saved = true
        }
    }

    class States {
        val profile = SavedState()
        val services = SavedState()
        val devices = SavedState()
    }

    val items = ArrayList<RowItem>()
    val states = States()

    val closeWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 72f, resources.displayMetrics).toInt()
    val openWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 288f, resources.displayMetrics).toInt()

    private var onOpen: ((Boolean) -> Unit)? = null
    private var onClick: ((Int) -> Unit)? = null

    fun setOnOpen(listener: (Boolean) -> Unit) {
        onOpen = listener
    }

    fun setOnClick(listener: (Int) -> Unit) {
        onClick = listener
    }

    fun updateItems(transition: Boolean) = refresh(transition)

    override fun getData(): Array<out ListItem> = items.toTypedArray()

    override fun getItemViewType(position: Int) = 0

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder<out ListItem> =
        RowHolder(RootItem(parent.context).apply {
            layoutParams = RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT)
        })

    inner class RowHolder(private val view: RootItem) : ItemViewHolder<RowItem>(view) {
        init {
            view.isClickable = true
            view.setOnClickListener {
                onClick?.invoke(bindingAdapterPosition)
                onOpen?.invoke(false)
            }
        }

        // The adapter marks the row selected before it binds it.
        override fun bind(item: RowItem) {
            view.setText(item.title)
            view.setDrawable(AppCompatResources.getDrawable(view.context, if (view.isSelected) item.activeIcon else item.idleIcon))
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        if (ev.action == MotionEvent.ACTION_DOWN && layoutParams.width != openWidth) onOpen?.invoke(true)
        return super.onInterceptTouchEvent(ev)
    }
}
