/*
 * Shows a horizontal catalog row with meta details above it: icon, title, tags and description of
 * the item the adapter reports as selected. The meta layout must be passed to bindViews before any
 * view work can happen. Until then, the inflated flag holds back fraction, button and meta
 * updates, and bindViews applies them. As transitionFraction rises toward 1, the meta fades out
 * and the row slides up. Logo loads run in a main-thread scope whose jobs are cancelled on each
 * meta refresh and on detach. A global focus listener, registered while attached, reports whether
 * focus is inside this view.
 */
package tv.zaltato.android.ui.dashboard.catalogs

import android.content.Context
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.view.ViewParent
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.recyclerview.widget.DiffUtil
import catalog.CatalogAdapter
import catalog.CatalogDiffCallback
import catalog.CatalogGestureListener
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import tv.zaltato.android.ui.dashboard.catalogs.ChannelLogoLoader
import tv.zaltato.android.R
import tv.zaltato.android.internal.Playlist
import tv.zaltato.android.ui.catchUp2.classes.CatalogDataItem

class CatalogView(
    context: Context, attrs: AttributeSet?
) : FrameLayout(context, attrs), ViewTreeObserver.OnGlobalFocusChangeListener {

    /**
     * Only a changed value is applied. At 0 the meta is fully opaque. At 1 it is transparent and
     * the row is shifted up by baseOffset plus spacingPx.
     */
    var transitionFraction: Float = 0f
        set(value) {
            if (field != value) {
                field = value
                applyFraction(value)
            }
        }

    /**
     * SupervisorJob keeps one failed logo job from cancelling the scope. Dispatchers.Main lets
     * jobs touch views directly.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    private var baseOffset = 0f

    /**
     * This is 8 dp in pixels. For example, at density 2 it is 16 px, the row's whole upward shift
     * at fraction 1 while baseOffset is 0.
     */
    private var spacingPx: Float = 8f * resources.displayMetrics.density

    private var inflated: Boolean = false

    private val gestureDetector = GestureDetector(context, CatalogGestureListener())
    /**
     * The adapter reports its selection here, which refreshes the meta only when the item differs.
     */
    private val adapter = CatalogAdapter { setSelectedItemData(it) }

    private var selectedItem: CatalogDataItem? = null

    var onChildFocused: ((Boolean) -> Unit)? = null
    /**
     * Invokes onChildFocused only when the value flips, so focus moving between children does not
     * repeat the callback.
     */
    private var childFocused = false
        set(value) {
            if (field == value) return
            field = value
            onChildFocused?.invoke(value)
        }

    var listener: Listener? = null

    /**
     * Before bindViews the item is only stored. bindViews then shows it through updateMeta.
     */
    private fun setSelectedItemData(item: CatalogDataItem?) {
        if (selectedItem == item) return
        selectedItem = item
        if (inflated) updateMeta()
    }

    fun setCatalogItems(dataArray: Array<tv.zaltato.android.ui.catchUp2.classes.CatalogDataItem>) {
        // The diff is taken against the old array before it is replaced, with move detection on.
        // Updates are dispatched after the swap, so rebinding reads the new data.
        val diff = DiffUtil.calculateDiff(CatalogDiffCallback(adapter.data, dataArray), true)
        adapter.data = dataArray
        diff.dispatchUpdatesTo(adapter)
        // A nonempty list leaves the selection to the adapter callback. An empty list clears the
        // meta.
        if (dataArray.isEmpty()) {
            setSelectedItemData(null)
        }
    }

    private lateinit var btnMegogo: View

    private lateinit var rowMetaTop: View

    private lateinit var rowMetaBottom: View

    private lateinit var rowMetaCenter: View

    /**
     * Before bindViews only the flag is stored. bindViews then applies it to the button.
     */
    var megogoEnable: Boolean = false
        set(value) {
            if (field == value) return
            field = value
            if (inflated) {
                btnMegogo.isVisible = value
            }
        }

    private lateinit var catalogRecycler: CatalogRecyclerView

    private lateinit var metaIcon: ImageView

    private lateinit var metaTitle: TextView

    private lateinit var metaTags: TextView

    private lateinit var metaDescription: TextView

    fun updateMeta() {
        // Drops any logo job still running for the previous selection.
        scope.coroutineContext.cancelChildren()

        metaTitle.animate().cancel()
        // Each text drops to transparent, then fades over 150 ms to 1 - transitionFraction. For
        // example, at fraction 0.25 it ends at 0.75.
        metaTitle.alpha = 0f

        metaTags.animate().cancel()
        metaTags.alpha = 0f

        metaDescription.animate().cancel()
        metaDescription.alpha = 0f

        metaTitle.text = selectedItem?.title.orEmpty()
        metaTags.text = selectedItem?.tags?.buildDisplayText(context) ?: ""
        metaDescription.text = selectedItem?.description.orEmpty()

        metaTitle.animate().alpha(1f - transitionFraction).setDuration(150).start()
        metaTags.animate().alpha(1f - transitionFraction).setDuration(150).start()
        metaDescription.animate().alpha(1f - transitionFraction).setDuration(150).start()

        // The old logo is cleared at once, so no stale icon shows while the new one loads.
        metaIcon.setImageBitmap(null)
        metaIcon.animate().cancel()
        metaIcon.alpha = 0f

        // Only ZALTATO_EPG and ZALTATO_LIVE items load a logo. Any other type, or no selection, gives
        // 0 and skips loading.
        val chId = selectedItem?.takeIf {
            it.type == CatalogDataItem.Type.ZALTATO_EPG || it.type == CatalogDataItem.Type.ZALTATO_LIVE
        }?.iconId ?: 0
        if (chId > 0) {
            scope.launch {
                // The channel is looked up on the main thread first, and the job stops if none is
                // found. The IO block looks it up again to read logoUrl.
                Playlist.internalGetChannel(chId) ?: return@launch
                withContext(Dispatchers.IO) {
                    Playlist.internalGetChannel(chId)?.run {
                        // What the loader returns becomes the block's result and is shown below.
                        // The callback may deliver further bitmaps tagged with their id.
                        ChannelLogoLoader.load(
                            chId,
                            logoUrl,
                            metaIcon.width,
                            metaIcon.height
                        ) { id, bitmap ->
                            // A later logo update is shown only while its channel is still selected
                            scope.launch {
                                if (selectedItem?.iconId == id) {
                                    metaIcon.setImageBitmap(bitmap)
                                    metaIcon.animate().setDuration(150).alpha(1f - transitionFraction).start()
                                }
                            }
                        }
                    }
                }?.let { bitmap ->
                    selectedItem?.takeIf {
                        chId == it.iconId
                    }?.let {
                        metaIcon.setImageBitmap(bitmap)
                        metaIcon.animate().setDuration(150).alpha(1f - transitionFraction).start()
                    }
                }
            }
        }
    }

    /** Binds the views of the meta layout (dashboard_catalog_meta) once it is inflated into this view. */
    fun bindViews(view: View) {
        btnMegogo = view.findViewById(R.id.btn_megogo)
        rowMetaTop = view.findViewById(R.id.row_meta_top)
        rowMetaCenter = view.findViewById(R.id.row_meta_center)
        rowMetaBottom = view.findViewById(R.id.row_meta_bottom)
        catalogRecycler = view.findViewById(R.id.catalog_recycler)
        metaIcon = view.findViewById(R.id.meta_icon)
        metaTitle = view.findViewById(R.id.meta_title)
        metaTags = view.findViewById(R.id.meta_tags)
        metaDescription = view.findViewById(R.id.meta_description)
        // Gives the row the horizontal manager with extra layout space and no scroll-on-focus.
        catalogRecycler.layoutManager = CatalogLayoutManager(context)
        catalogRecycler.adapter = adapter
        btnMegogo.isVisible = megogoEnable
        // This is set only after every view has been found, so the calls that follow, and every
        // later inflated check, can use them.
        inflated = true
        applyFraction(transitionFraction)
        updateMeta()
    }

    fun applyFraction(fraction: Float) {
        if (inflated) {
            // For example, fraction 0.5 sets every meta view to alpha 0.5 and moves the row up by
            // half of baseOffset plus spacingPx.
            val inv = 1f - fraction
            rowMetaTop.alpha = inv
            rowMetaCenter.alpha = inv
            rowMetaBottom.alpha = inv

            metaIcon.alpha = inv
            metaTitle.alpha = inv
            metaDescription.alpha = inv
            metaTags.alpha = inv

            catalogRecycler.focusRowFraction = fraction

            val horizontalOffset = baseOffset + spacingPx

            // A negative translation moves the row up. At fraction 1, density 2 and baseOffset 0,
            // the shift is -16 px.
            catalogRecycler.translationY = -horizontalOffset * fraction
        }
    }

    override fun onAttachedToWindow() {
        viewTreeObserver.addOnGlobalFocusChangeListener(this)
        super.onAttachedToWindow()
        // Detach cancels logo jobs, so a view that is attached again reloads its meta.
        if (inflated) updateMeta()
    }

    override fun onDetachedFromWindow() {
        if (inflated) {
            metaTitle.animate().cancel()
            metaTags.animate().cancel()
            metaDescription.animate().cancel()
            metaIcon.animate().cancel()
        }
        // Only the children are cancelled, not the scope itself, so the view can launch again
        // after it is attached again.
        scope.coroutineContext.cancelChildren()
        viewTreeObserver.removeOnGlobalFocusChangeListener(this)
        super.onDetachedFromWindow()
    }

    override fun onGlobalFocusChanged(oldFocus: View?, newFocus: View?) {
        // The walk up from the previously focused view does not affect the result
        var parent: ViewParent? = oldFocus?.parent
        while (parent != null && parent != this) {
            parent = parent.parent
        }
        parent = newFocus?.parent
        while (parent != null && parent != this) {
            parent = parent.parent
        }
        // The result is true only when this view is an ancestor of newFocus. A null newFocus, or
        // focus on this view itself, gives false.
        childFocused = parent == this
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        // While any transition is under way, every touch is taken from the children. At 0 the
        // gesture listener decides.
        return transitionFraction > 0f || gestureDetector.onTouchEvent(ev)
    }

    interface Listener {

        fun onIndexChanged(index: Int)

        fun onItemSelected(item: CatalogDataItem)

    }

    companion object {

        const val DEFAULT_INDEX = 0

    }

}
