package forms

import android.content.Context
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.annotation.DrawableRes
import android.widget.TextView
import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.LiveData
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.lifecycleScope
import base.BaseModel
import card.CardItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import poster.Poster
import tv.zaltato.android.R
import tv.zaltato.android.ui.right.FormButton
import tv.zaltato.android.ui.right.FormView
import tv.zaltato.android.ui.right.PosterRecyclerView
import tv.zaltato.android.ui.right.row.RowRecyclerView

/**
 * A form of the right panel (devices, bill, profile): its card ([poster]) with the other cards in a
 * list beside it, the form's own views ([dataResource], in [formContent]), its button and its
 * description. The form's data lives in a [BaseModel] of [viewModelClass]; the form observes it as
 * the lifecycle owner and is active while attached.
 */
abstract class BaseFormLayout<VM : BaseModel>(context: Context) : FrameLayout(context), LifecycleOwner {
    abstract val dataResource: Int
    abstract val viewModelClass: Class<VM>
    abstract var poster: Poster

    /** The view that takes the focus when it leaves the card. */
    open val control: View? get() = null

    /** The view that takes the focus when it leaves the card downwards; [control] when null. */
    open fun getFocusPosterDown(): View? = null

    /** The view that shows the model's errors. */
    open val errorSelector: Int get() = R.id.form_error

    /** The form's start values, handed to the model by [viewModelInit]. */
    var arguments: Bundle? = null

    /** The fragment that shows the form. */
    val fragment: Fragment get() = FragmentManager.findFragment(this)

    /** The view inside the form that has the focus. */
    val focusedLayout: View? get() = findFocus()


    private val registry = LifecycleRegistry(this)
    override val lifecycle: Lifecycle get() = registry

    val scope: CoroutineScope get() = lifecycleScope

    lateinit var viewModel: VM
    lateinit var formView: FormView
    lateinit var formContent: ViewGroup
    lateinit var formButton: FormButton
    lateinit var postersList: PosterRecyclerView
    private lateinit var formStat: ViewGroup
    private var loads = 0

    /** The card the form shows; the posters' list changes it. */
    inner class PosterChange {
        val current: Any? get() = poster.data

        fun change(data: Any, isUserAction: Boolean) {
            poster.setData(data)
            onChangeSelectedData(data, isUserAction)
        }
    }

    /** The form's row of cards under it (the ways to pay, the achievements …). */
    val rowDriver = RowDriver()

    inner class RowDriver {
        /** The row's cards, in row order. */
        val rows = ArrayList<CardItem>()

        /** Shows [items] as cards of [clClass]; a card selected or dropped tells the model. */
        fun setRows(items: Array<out CardItem?>, clClass: Class<*>) {
            rows.clear()
            items.filterNotNullTo(rows)
            val row = findViewById<RowRecyclerView>(R.id.formRow)
            row.onCardSelect = { card -> card.item?.let { viewModel.onSelectRowCard(it.id, it.selected) } }
            row.setData(rows, clClass)
        }
    }

    /** Adds a picture under the form's description. */
    fun addDescriptionImage(@DrawableRes id: Int) {
        findViewById<ViewGroup>(R.id.formDescriptionImages).addView(ImageView(context).apply { setImageResource(id) })
    }

    /** Builds the form; subclasses call it from their init, once their card exists. */
    protected fun initialize() {
        viewModel = viewModelClass.getDeclaredConstructor().newInstance()
        LayoutInflater.from(context).inflate(R.layout.ui_right_form, this, true)
        formView = findViewById(R.id.formView)
        formContent = findViewById(R.id.formContent)
        formButton = findViewById(R.id.formButton)
        formStat = findViewById(R.id.formStat)
        postersList = findViewById(R.id.postersList)
        postersList.posterChange = PosterChange()
        LayoutInflater.from(context).inflate(dataResource, formContent, true)
        findViewById<ViewGroup>(R.id.formPoster).addView(poster)
        poster.isSelected = true
        formView.onPosterLeaveFocus = { dir -> (if (dir == FOCUS_DOWN) getFocusPosterDown() else null) ?: control }
        poster.setOnClickListener { onPosterClick() }
        viewModelInit()
        formButton.setOnClickListener { onButtonClick() }
        setDescription()
        val error = findViewById<TextView>(errorSelector)
        viewModel.error.observe(this) {
            error.text = it
            error.visibility = if (it.isNullOrEmpty()) GONE else VISIBLE
        }
        getData {
            getStatView()?.let { if (it.parent == null) formStat.addView(it) }
            showStat()
        }
        getData()
        load()
    }

    /** Observes this live data while the form is active. */
    infix fun <T> LiveData<T>.observe(block: (T) -> Unit) = observe(this@BaseFormLayout, block)

    /** Loads the model's data; [BaseModel.ready] tells the form. */
    fun load() {
        scope.launch {
            val ok = viewModel.getData()
            viewModel.ready.value = ok
            if (ok) viewModel.onReady(++loads == 1)
        }
    }

    /** Binds the form's views to the model; [postFunction] is called once the data is shown. */
    abstract fun getData(postFunction: () -> Unit)

    open fun getStatView(): View? = null
    open fun showStat() {}
    open fun removeStat() {}
    open fun setDescription() {}
    open fun onButtonClick() {}
    open fun onChangeSelectedData(data: Any, isUserAction: Boolean) {}
    /** Hands the form's start values to the model. */
    open fun viewModelInit() {}
    /** Follows the model's values that need no view of the data layout. */
    open fun getData() {}
    open fun onPageSelected(position: Int) {}
    open fun onDoubleTapEvent(e: MotionEvent): Boolean = false
    /** A click on the card moves the focus to the form's control. */
    open fun onPosterClick() {
        control?.requestFocus()
    }
    /** Places the form's extra views by [openFraction]. */
    open fun updateTranslations() {}

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        updateTranslations()
    }

    /** The right panel's section this form shows. */
    var section: Section? = null
        private set

    fun setSection(section: Section) {
        this.section = section
    }

    /** How far the right panel is open (0 to 1); the form fades in with it and places its extra views by it. */
    open var openFraction = 0f
        set(value) {
            field = value
            alpha = value
            updateTranslations()
        }

    fun loadData() = load()

    /** [listener] hears each change the user made that the model stored. */
    fun setOnDataSave(listener: (() -> Unit)?) {
        viewModel.onSave = listener
    }

    private var statModeListener: (() -> Unit)? = null

    fun setStatModeListener(listener: (() -> Unit)?) {
        statModeListener = listener
    }

    /** The form shows its statistics across the panel; the section menu closes for it. */
    var statMode = false
        set(value) {
            if (field == value) return
            field = value
            statModeFraction = if (value) 1f else 0f
            statModeListener?.invoke()
        }

    var statModeFraction = 0f
        private set

    /** The room the form leaves on its right, which stat mode takes. */
    val rMargin: Float get() = ((layoutParams as? MarginLayoutParams)?.rightMargin ?: 0).toFloat()

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        registry.currentState = Lifecycle.State.RESUMED
    }

    override fun onDetachedFromWindow() {
        registry.currentState = Lifecycle.State.CREATED
        formStat.removeAllViews()
        removeStat()
        super.onDetachedFromWindow()
    }
}

fun <VM : BaseModel> BaseFormLayout<VM>.getViewModel() = viewModel

fun BaseFormLayout<*>.getPoster() = poster
