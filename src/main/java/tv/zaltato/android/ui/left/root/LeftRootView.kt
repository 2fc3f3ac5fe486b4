/*
 * Implements the left side menu as a vertical LinearLayout: an EpgView header sits above a
 * RecyclerView fed by PlaylistAdapter, and a BackView background slides to highlight the focused
 * row. The focused property opens and closes the menu. It swaps the width between openWidth and
 * closeWidth with a ChangeBounds transition and, on close, resets the channel and genre
 * selections. Item presses, and focus that rests 700 ms on a row, reach applyDataItem, which
 * decodes the item id and updates AppState or Playlist; AppState.visibleItems then flows back
 * through a collector into the adapter. Two coroutine scopes split the work: scope holds the
 * collectors started on attach, while uiScope holds delayed focus actions that any new key press
 * or focus change cancels.
 */
package tv.zaltato.android.ui.left.root

import navigation.ScreenState as Navigator
import navigation.ScreenState.Section as Screen
import leftroot.ChannelView
import leftroot.FolderView
import leftroot.TitleView
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.graphics.Rect
import android.text.InputFilter
import android.transition.ChangeBounds
import android.transition.Transition
import android.transition.TransitionManager
import android.util.AttributeSet
import android.util.TypedValue
import android.view.GestureDetector
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.animation.LinearInterpolator
import android.widget.Button
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatEditText
import androidx.core.view.children
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.checkbox.MaterialCheckBox
import kotlin.jvm.internal.Ref
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlin.properties.Delegates
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import tv.zaltato.android.AppSingleton as App
import tv.zaltato.android.MainActivity
import tv.zaltato.android.R
import tv.zaltato.android.internal.Playlist
import appcore.AppConfig
import leftroot.DeleteConfirmListener
import tv.zaltato.android.util.AppState
import tv.zaltato.android.util.AppState.ListAction
import leftroot.AddListPositiveListener
import leftroot.BackView
import leftroot.CancelListener
import leftroot.CopyCheckedListener
import leftroot.DataItem
import leftroot.DismissListener
import leftroot.EpgView
import leftroot.FocusAnimator
import leftroot.GestureListener
import animation.CatchUpItemAnimator as ItemAnimator
import leftroot.NameWatcher
import leftroot.NoOpClickListener
import leftroot.PlaylistAdapter

/**
 * Левое меню: сверху EpgView, под ним RecyclerView с пунктами меню.
 * Ширина переключается между закрытой и открытой (closeWidth/openWidth) анимацией ChangeBounds,
 * фон BackView подсвечивает пункт в фокусе.
 */
class LeftRootView(context: Context, attrs: AttributeSet?) :
	LinearLayout(context, attrs),
	PlaylistAdapter.Listener,
	ViewTreeObserver.OnGlobalFocusChangeListener {

	/**
	 * Width in pixels while closed, read from styleable index 0. It is -1 when the attribute is
	 * missing or the view has no attrs.
	 */
	var closeWidth: Int by Delegates.notNull()
		private set
	/**
	 * Width in pixels while open, read from styleable index 1, with the same -1 fallback.
	 */
	var openWidth: Int by Delegates.notNull()
		private set
	private val epgView: EpgView
	private val gestureDetector: GestureDetector
	private val adapter: PlaylistAdapter
	private val recyclerView: RecyclerView
	val back: BackView
	/**
	 * Holds the visibleItems and listAction collectors. SupervisorJob keeps a failure in one
	 * collector from cancelling the other.
	 */
	val scope: CoroutineScope
	/**
	 * Mode last submitted to the adapter. It is compared with AppState.epgMode to detect a mode
	 * switch.
	 */
	private var epgMode: Boolean
	/**
	 * Holds delayed focus actions. Every fresh key-down and every global focus change clears it.
	 */
	private val uiScope: CoroutineScope

	init {
		// EPG над списком
		epgView = EpgView(getContext())
		// Setting a click listener makes the header clickable, so it can take presses without
		// acting on them.
		epgView.setOnClickListener(NoOpClickListener)
		addView(epgView)
		gestureDetector = GestureDetector(getContext(), GestureListener(this))
		adapter = PlaylistAdapter(this)
		recyclerView = RecyclerView(getContext()).apply {
			itemAnimator = ItemAnimator(FocusAnimator(this@LeftRootView))
			layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
			layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
			adapter = this@LeftRootView.adapter
		}
		addView(recyclerView)
		back = BackView(getContext())
		scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
		epgMode = AppState.epgMode
		// BackView is the layout's background, so the highlight is drawn behind the rows.
		background = back
		orientation = LinearLayout.VERTICAL
		uiScope = CoroutineScope(Dispatchers.Main + Job())
		// см attrs.xml
		attrs?.run {
			with(resources.obtainAttributes(attrs, R.styleable.LeftRootView)) {
				closeWidth = getDimensionPixelSize(0, -1)
				openWidth = getDimensionPixelSize(1, -1)
				recycle()
			}
		} ?: run {
			// Without attrs both widths stay -1, which equals MATCH_PARENT when the focused setter
			// assigns it as the layout width.
			closeWidth = -1
			openWidth = -1
		}
		val width = if (openWidth > 0) openWidth else ViewGroup.LayoutParams.MATCH_PARENT
		// The header is 56 dp tall, e.g. 147 px at density 2.625.
		val height = (resources.displayMetrics.density * 56).roundToInt()
		epgView.layoutParams = LinearLayout.LayoutParams(width, height)
	}

	/**
	 * Item id 6 opens the player screen with its list shown, instead of applying the item. Every
	 * other item goes through applyDataItem with autoHide on.
	 */
	override fun onItemAction(dataItem: DataItem, selected: Boolean): Boolean {
		if (dataItem.id == 6L) { // плеер
			Navigator.player.autoOpenPlayerList = true
			Navigator.show(Screen.PLAYER)
			return true
		}
		applyDataItem(dataItem, selected, true)
		return true
	}

	/**
	 * Decodes the item id: the lowest byte picks the kind, and id shr 8 gives ref, where ref 0
	 * marks a plain list row. For example, id 0x0302 is kind 2 with ref 3, and -254 (all bits
	 * above the low byte set) is kind 2 with ref -1. Returns true in every branch; the first call
	 * while closed only opens the menu.
	 */
	fun applyDataItem(f: DataItem, selected: Boolean, autoHide: Boolean): Boolean {
		if (focused) { // активировали
			val handled = if (AppState.epgMode) {
				// применение данных в жанровой модели
				val genreSelection = AppState.genreSelection
				val itemRef = f.id
				val ref = (itemRef shr 8).toInt()
				val epgRefresh = if (ref == 0) {
					// выбор пункта списка
					val genreItem = genreSelection.items.firstOrNull { it.id == f.id }
					if (genreItem == null) false else {
						if (genreItem.selected) {
							genreItem.selected = false
						} else {
							genreSelection.items.forEach { it.selected = it == genreItem }
						}
						true
					}
				} else when (itemRef.toByte()) {
					// сброс выбора
					1.toByte() -> if (ref == -1) {
						if (f.value != true) false else {
							genreSelection.mapTagGenres.clearSelect()
							// Channels are recomputed from AppState.channelItems() after every
							// change to mapTagGenres.
							AppState.channels.value = AppState.channelItems()
							true
						}
					} else when (ref.toByte()) {
						2.toByte() -> if (!genreSelection.mapTagGenres.deselectGenre(ref shr 8)) false else {
							AppState.channels.value = AppState.channelItems()
							true
						}
						3.toByte() -> if (!genreSelection.mapTagGenres.deselectTag(ref shr 8)) false else {
							AppState.channels.value = AppState.channelItems()
							true
						}
						else -> false
					}
					// жанры
					2.toByte() -> {
						// Ref -1 is the row for the whole my set and takes its on/off state from
						// value; any other ref toggles that single genre.
						if (ref == -1)
							genreSelection.mapTagGenres.setMyGenre(f.value as Boolean)
						else
							genreSelection.mapTagGenres.toggleGenre(ref)
						AppState.channels.value = AppState.channelItems()
						true
					}
					// теги
					3.toByte() -> {
						if (ref == -1)
							genreSelection.mapTagGenres.setMyTag(f.value as Boolean)
						else
							genreSelection.mapTagGenres.toggleTag(ref)
						AppState.channels.value = AppState.channelItems()
						true
					}
					else -> false
				}
				// Only a handled change republishes the genre rows; the visibleItems collector
				// then refreshes the adapter.
				if (epgRefresh) {
					AppState.visibleItems.value = AppState.genreSelection.toDataItems()
				}
				epgRefresh
			} else { // в списковой модели
				val channelSelection = AppState.channelSelection
				var itemRef = f.id
				// Kind 5 rows carry the id to use in value as a Long. When value is not a Long,
				// the row's own id is kept.
				if (itemRef.toByte() == 5.toByte()) itemRef = f.value as? Long ?: itemRef
				val ref = (itemRef shr 8).toInt()
				val selectRefresh = if (ref == 0) {
					// выбор пункта списка
					val channelItem = channelSelection.items.firstOrNull { it.id == itemRef }
					if (channelItem == null) false else {
						if (channelItem.selected) {
							channelItem.selected = false
						} else {
							channelSelection.items.forEach { it.selected = it == channelItem }
						}
						true
					}
				} else when (itemRef.toByte()) {
					// выбор списка
					1.toByte() -> if (ref.toByte() == 1.toByte() && ref < 0) false else Playlist.selectSingle(-1, ref)
					// жанры
					2.toByte() -> when {
						// A negative ref applies value to all genres marked my at once. It returns
						// false, so the rows are not rebuilt here.
						ref < 0 -> {
							val ids = Playlist.getGenres().filter { it.my }.map { it.id }.toIntArray()
							Playlist.setSelected(0, ids, f.value as Boolean)
							false
						}
						// An unselected genre becomes the single selection; pressing an already
						// selected one flips its my flag instead.
						!selected -> Playlist.selectSingle(0, ref)
						else -> {
							val genre = Playlist.getGenre(ref)
							if (genre != null) genre.my = !genre.my
							true
						}
					}
					// теги
					3.toByte() -> when {
						ref < 0 -> {
							val ids = Playlist.getTags().filter { it.my }.map { it.id }.toIntArray()
							Playlist.setSelected(1, ids, f.value as Boolean)
							false
						}
						!selected -> Playlist.selectSingle(1, ref)
						else -> {
							val tag = Playlist.getTag(ref)
							if (tag != null) tag.my = !tag.my
							true
						}
					}
					// переключение направления по коду
					4.toByte() -> {
						val fullList = Playlist.fullList
						// Ref is a 1-based index into directions(), so ref 1 reads element 0.
						// Every group and item with that code is flipped.
						val code = Playlist.fullList.directions()[ref - 1].code
						for (group in fullList.groups) {
							if (group.code == code) group.selected = !group.selected
						}
						for (item in fullList.items) {
							if (item.code == code) item.selected = !item.selected
							// пункт скрыт, если входит в выбранную группу
							item.visible = true
							// Visibility is recomputed for every item, not only those with the
							// code, because any selected group can hide it.
							for (group in fullList.groups) {
								if (group.selected && group.children.contains(item)) {
									item.visible = false
									break
								}
							}
						}
						Playlist.notifyChangeActive(2)
						true
					}
					else -> false
				}
				if (!selectRefresh) {
					// кнопки добавления и удаления списка
					val id = f.id
					// Button ids have low byte 1 and next byte 1, and the bits above select the
					// action. For example, -1 shl 16 plus 0x0101 decodes to -1 (add), and -2 shl
					// 16 plus 0x0101 decodes to -2 (delete).
					if (id.toByte() == 1.toByte() && (id shr 8).toInt().toByte() == 1.toByte()) {
						when ((id shr 8).toInt() shr 8) {
							// добавление списка
							-1 -> {
								// Once the number of custom lists reaches the configured maximum,
								// only a toast is shown; the press still counts as handled.
								if (Playlist.customListsCount >= AppConfig.values.maxCustomLists) {
									Toast.makeText(App.getAppContext(), R.string.screen_limit_toast, Toast.LENGTH_LONG).show()
								} else {
									// The dialog itself is opened by the listAction collector in
									// onAttachedToWindow.
									AppState.listAction.value = ListAction.ADD_LIST
								}
								true
							}
							// удаление списка
							-2 -> {
								AppState.listAction.value = ListAction.DELETE_LIST
								true
							}
							else -> false
						}
					} else false
				} else {
					AppState.visibleItems.value = AppState.channelSelection.toDataItems()
					true
				}
			}
			// ничего не обработано - уводим фокус из меню
			if (!handled && autoHide) {
				// With the highlight shown, focus moves to whatever lies to the right of the
				// current focus in the parent; otherwise the menu just closes.
				if (back.isShown) {
					parent.focusSearch((context as Activity).currentFocus, View.FOCUS_RIGHT)?.requestFocus()
				} else {
					focused = false
				}
			}
			return true
		} else {
			// первое нажатие только активирует меню
			focused = true
			return true
		}
	}

	// является ли вьюха потомком этой
	fun isDescendant(focus: View?): Boolean {
		// Walks up from the view's parent, so both null and this view itself give false.
		var parent = focus?.parent
		while (parent != null) {
			if (parent == this) return true
			parent = parent.parent
		}
		return false
	}

	override fun dispatchKeyEvent(event: KeyEvent?): Boolean {
		// прервать отложенные действия по фокусу
		if (event != null) {
			// Only a fresh key-down cancels pending focus actions; held-key repeats leave them
			// running.
			if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0) {
				uiScope.coroutineContext.cancelChildren()
			}
		}
		return super.dispatchKeyEvent(event)
	}

	/**
	 * Перехват смены фокуса
	 * - вверх и вниз фокус не выходит за пределы меню
	 * - влево из списка фокус идёт к заголовку группы, из первого пункта - к EpgView
	 */
	override fun focusSearch(focused: View?, direction: Int): View? {
		val focus = super.focusSearch(focused, direction)
		// Returning null keeps up/down focus inside the menu when the next candidate lies outside
		// it.
		if ((direction == View.FOCUS_UP || direction == View.FOCUS_DOWN) && !isDescendant(focus)) return null
		// Only RecyclerView rows take the left-jump path; other children fall through to the
		// default search result.
		if (direction == View.FOCUS_LEFT && focused != null && focused !is EpgView && focused.layoutParams is RecyclerView.LayoutParams) {
			var position = recyclerView.getChildLayoutPosition(focused)
			if (position > 0) {
				// Finds the nearest title row above the focused one, or -1 when none exists.
				val positionNext = (position - 1 downTo 0).firstOrNull { adapter.items[it].layout == R.layout.v2_ui_root_title } ?: -1
				val holderNext = recyclerView.findViewHolderForAdapterPosition(positionNext)?.itemView
				if (holderNext != null) {
					holderNext.requestFocus()
					return null
				}
				// заголовка ещё нет на экране - идём к нему по шагам
				CoroutineScope(Dispatchers.Main).launch {
					val step = when (abs(position - positionNext)) {
						in 0..10 -> 50
						in 10..20 -> 20
						in 20..30 -> 10
						else -> 1
					}
					while (position > positionNext) {
						position--
						recyclerView.findViewHolderForAdapterPosition(position)?.itemView?.requestFocus()
						delay(step.toLong())
					}
				}
				return null
			}
			// From row 0, left goes to the header.
			if (position == 0) return epgView
			return null
		}
		return focus
	}

	// вьюха, которая получает фокус при активации меню
	val focusView: View
		get() = if (!AppState.epgMode) {
			// In list mode the adapter's focus position is preferred. EPG mode, a negative
			// position, or a row without a bound view all fall back to child 0, the EpgView.
			val position = adapter.focusPosition()
			if (position >= 0) {
				recyclerView.findViewHolderForAdapterPosition(position)?.itemView ?: getChildAt(0)
			} else getChildAt(0)
		} else getChildAt(0)

	/**
	 * Registers with MainActivity's menuViews and the global focus listener; onDetachedFromWindow
	 * undoes both.
	 */
	override fun onAttachedToWindow() {
		super.onAttachedToWindow()
		(context as MainActivity).menuViews.add(this)
		viewTreeObserver.addOnGlobalFocusChangeListener(this)
		// изменение данных списка
		scope.launch {
			AppState.visibleItems.collect { items ->
				var lastId = -1
				// Remembers the adapter position of the focused row before the submit, so focus
				// can be restored after the rows change.
				recyclerView.children.forEach {
					if (it.isFocused) {
						lastId = recyclerView.getChildAdapterPosition(it)
					}
				}
				val lostItem = if (lastId >= 0) adapter.itemAt(lastId) else null
				// The second argument is true only when the mode is unchanged and the view is
				// visible. A mode switch always passes false and records the new mode.
				if (epgMode == AppState.epgMode) {
					adapter.submit(items, visibility == View.VISIBLE)
				} else {
					adapter.submit(items, false)
					epgMode = AppState.epgMode
				}
				// фокус потерян, восстановить на том же пункте
				if (lostItem != null) {
					// Focus returns to the row with the same id wherever it moved, e.g. a row that
					// was at position 4 and is now at 2 gets focus at 2.
					val foundItem = adapter.items.find { it.id == lostItem.id }
					val lostIndex = if (foundItem != null) adapter.items.indexOf(foundItem) else -1
					if (lostIndex >= 0) {
						val focusedView = recyclerView.findViewHolderForAdapterPosition(lostIndex)?.itemView
						if (focusedView != null) {
							focusedView.requestFocus()
							return@collect
						}
					}
				}
				// пункт не найден - фокус на предыдущую позицию
				if (lastId >= 0) {
					// If that id is gone, focus takes the row just above the old position, or row
					// 0 when the old position was 0.
					val holder = recyclerView.findViewHolderForAdapterPosition(if (lastId > 0) lastId - 1 else lastId)
					holder?.itemView?.requestFocus()
				}
			}
		}
		scope.launch {
			AppState.listAction.collect { action ->
				when (action) {
					ListAction.ADD_LIST -> {
						// найти название по-умолчанию
						val id = Playlist.activeFormatId
						val hasCount = Ref.BooleanRef()
						// The copy flag starts true unless the active format id is -1 or -2. The
						// checkbox shows it, and CopyCheckedListener updates the same Ref.
						hasCount.element = id != -1 && id != -2
						val prefix = if (!hasCount.element) {
							resources.getString(R.string.root_dialog_add_list_name)
						} else {
							// Known format ids map to string resources; any other id uses the
							// format's own name.
							val format = Playlist.activeFormat
							"${resources.getString(R.string.root_list_fav)} " + when (format.id) {
								-3 -> App.getAppContext().getString(R.string.root_list_50i)
								-2 -> App.getAppContext().getString(R.string.root_list_fav)
								-1 -> App.getAppContext().getString(R.string.root_list_all)
								0 -> App.getAppContext().getString(R.string.root_list_hd)
								else -> format.name
							}
						}
						// номер для названия, если такое уже есть
						val title = Ref.ObjectRef<String>()
						title.element = prefix
						// Suffixes start at 2: with A and A 2 already taken, the default name
						// becomes A 3.
						var last = 2
						while (Playlist.customLists?.find(title.element) != null) {
							title.element = "$prefix $last"
							last++
						}
						// Title and the positive button are shared by Ref with NameWatcher and the
						// button listener, so each sees values set after construction.
						val positiveButton = Ref.ObjectRef<Button>()
						val addDialog = AlertDialog.Builder(context).setTitle(R.string.root_dialog_add_list_title)
						val addLayout = LinearLayout(context)
						val addPadding = (addLayout.resources.displayMetrics.density * 16).roundToInt()
						// Dialog content is at least half the parent's width.
						addLayout.minimumWidth = (parent as View).width / 2
						addLayout.setPadding(addPadding, addPadding, addPadding, 0)
						addLayout.orientation = LinearLayout.VERTICAL
						val addEdit = AppCompatEditText(addLayout.context)
						addEdit.setSingleLine(true)
						// Names are capped at 12 characters.
						addEdit.filters = arrayOf(InputFilter.LengthFilter(12))
						// mutate() gives the edit its own drawable state, so the tint does not
						// reach other views sharing that background.
						val addDrawable = addEdit.background.mutate()
						val tintValue = TypedValue()
						addEdit.context.theme.resolveAttribute(R.attr.colorText, tintValue, true)
						val tint: Int? = tintValue.data
						if (tint != null) addDrawable.setTint(tint) else addDrawable.setTintList(null)
						addEdit.background = addDrawable
						val textValue = TypedValue()
						addEdit.context.theme.resolveAttribute(R.attr.colorText, textValue, true)
						addEdit.setTextColor(textValue.data)
						addEdit.setText(title.element)
						addEdit.addTextChangedListener(NameWatcher(title, addEdit, positiveButton, addEdit.resources.getString(R.string.root_dialog_add_list_error)))
						addLayout.addView(addEdit)
						val addCheck = MaterialCheckBox(addLayout.context)
						val checkValue = TypedValue()
						addCheck.context.theme.resolveAttribute(R.attr.colorText, checkValue, true)
						addCheck.setTextColor(checkValue.data)
						addCheck.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { setMargins(0, addPadding, 0, 0) }
						addCheck.isChecked = hasCount.element
						addCheck.setText(R.string.root_dialog_add_list_copy)
						addCheck.setOnCheckedChangeListener(CopyCheckedListener(hasCount, 0))
						addLayout.addView(addCheck)
						val addBuilder = addDialog
							.setView(addLayout)
							.setPositiveButton(context.getString(R.string.root_dialog_add_list_positive), AddListPositiveListener(title, hasCount, 0))
						addBuilder.setNegativeButton(context.getString(R.string.cancel), CancelListener.addNegative)
						addBuilder.setOnCancelListener(DismissListener.add)
						val addResult = addBuilder.create()
						addResult.show()
						// AlertDialog creates its buttons only once shown, so the shared Ref is
						// filled last.
						positiveButton.element = addResult.getButton(DialogInterface.BUTTON_POSITIVE)
					}

					ListAction.DELETE_LIST -> {
						val deleteDialog = AlertDialog.Builder(context)
							.setTitle(context.getString(R.string.root_dialog_delete_list_title))
						// Spaces in the summary become non-breaking spaces so the message does not
						// wrap at them.
						val deleteBuilder = deleteDialog
							.setMessage(context.getString(R.string.root_dialog_delete_list_message, Playlist.customLists?.summary()?.replace(" ", "\u00a0")))
							.setPositiveButton(context.getString(R.string.root_dialog_delete_list_positive), DeleteConfirmListener)
						deleteBuilder.setNegativeButton(context.getString(R.string.cancel), CancelListener.deleteNegative)
						deleteBuilder.setOnCancelListener(DismissListener.delete)
						deleteBuilder.create().show()
					}

					else -> {}
				}
			}
		}
	}

	/**
	 * cancelChildren leaves scope active, so the collectors can be launched again on the next
	 * attach.
	 */
	override fun onDetachedFromWindow() {
		(context as MainActivity).menuViews.remove(this)
		super.onDetachedFromWindow()
		scope.coroutineContext.cancelChildren()
		viewTreeObserver.removeOnGlobalFocusChangeListener(this)
	}

	override fun onFocusChanged(gainFocus: Boolean, direction: Int, previouslyFocusedRect: Rect?) {
		super.onFocusChanged(gainFocus, direction, previouslyFocusedRect)
		if (gainFocus) {
			// передать фокус выбранному пункту списка
			if (!AppState.epgMode) {
				val position = adapter.focusPosition()
				if (position >= 0) {
					val focusedView = recyclerView.findViewHolderForAdapterPosition(position)?.itemView
					if (focusedView != null) {
						focusedView.requestFocus()
					} else getChildAt(0).requestFocus()
				} else getChildAt(0).requestFocus()
			} else {
				getChildAt(0).requestFocus()
			}
		}
	}

	// подсветка фоном и прокрутка к пункту в фокусе
	override fun onGlobalFocusChanged(oldFocus: View?, newFocus: View?) {
		// Any focus change drops a pending delayed apply from the previous row.
		uiScope.coroutineContext.cancelChildren()
		if (!isInTouchMode) {
			if (newFocus != null && isDescendant(newFocus)) {
				if (newFocus.layoutParams is RecyclerView.LayoutParams) {
					val newId = recyclerView.getChildAdapterPosition(newFocus)
					// при частой смене фокуса без анимации
					val time = System.currentTimeMillis()
					// Changes under 100 ms apart scroll and move the highlight without animation,
					// so fast key repeats do not queue animations.
					val animated = time - lastFocusChangeTime > 100L
					lastFocusChangeTime = time
					recyclerView.stopScroll()
					val top: Int
					val scroll: Int
					val scrollMax = recyclerView.computeVerticalScrollRange() - recyclerView.computeVerticalScrollExtent()
					if (scrollMax > 0) {
						// The first two rows scroll to the top and the last two to the bottom.
						// Rows in between map linearly onto the scroll range, and top is where the
						// row will sit after scrolling by scroll.
						if (newId < 2) {
							scroll = -recyclerView.computeVerticalScrollOffset()
							top = newFocus.top - scroll
						} else if (newId >= (recyclerView.adapter?.itemCount ?: 0) - 2) {
							scroll = scrollMax - recyclerView.computeVerticalScrollOffset()
							top = newFocus.top - scroll
						} else {
							val arraySize = (recyclerView.adapter?.itemCount ?: 0) - 3
							if (arraySize <= 0) {
								top = newFocus.top
								scroll = 0
							} else {
								// прокрутка пропорционально позиции пункта
								scroll = (scrollMax.toFloat() / arraySize * (newId - 1)).roundToInt() - recyclerView.computeVerticalScrollOffset()
								top = newFocus.top - scroll
							}
						}
					} else {
						top = newFocus.top
						scroll = 0
					}
					if (animated) recyclerView.smoothScrollBy(0, scroll, LinearInterpolator(), 150) else recyclerView.scrollBy(0, scroll)
					// The highlight goes to the row's final position, offset by the list's top
					// inside this layout.
					back.moveTo(recyclerView.top + top, newFocus.height, animated)
					if (!AppState.epgMode) {
						val dataItem = adapter.itemAt(newId)
						// In list mode, focus resting 700 ms on a channel, title or folder row
						// applies it without auto-hide. Kind 4 rows are skipped.
						if (dataItem != null && dataItem.id.toByte() != 4.toByte()
							&& (newFocus is ChannelView || newFocus is TitleView || newFocus is FolderView)) {
							// применить пункт, если фокус на нём задержался
							uiScope.launch {
								delay(700)
								applyDataItem(dataItem, selected = false, autoHide = false)
							}
						}
					}
				} else {
					// Non-row children such as the header are highlighted at their own bounds.
					back.moveTo(newFocus.top, newFocus.height, true)
				}
				back.isShown = true
				focused = true
			} else {
				// Focus outside the menu hides the highlight and closes the menu. Touch mode does
				// the same.
				back.isShown = false
				focused = false
			}
		} else {
			back.isShown = false
			focused = false
		}
	}

	override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean {
		// жест, пойманный детектором, дальше не передаётся
		return if (gestureDetector.onTouchEvent(ev)) true else super.onInterceptTouchEvent(ev)
	}

	@SuppressLint("ClickableViewAccessibility")
	override fun onTouchEvent(ev: MotionEvent?): Boolean {
		// A touch outside the view closes the menu. Every touch is consumed.
		if (ev != null && ev.action == MotionEvent.ACTION_OUTSIDE) {
			if (focused) {
				focused = false
			}
		}
		gestureDetector.onTouchEvent(ev)
		return true
	}

	/**
	 * Opens or closes the menu. Closing resets the channel and genre selections and republishes
	 * rows for the current mode before the width changes.
	 */
	var focused = false
		set(value) {
			if (field != value) {
				if (!value) {
					// сброс раскрытых пунктов при закрытии
					val channelSelection = AppState.channelSelection
					channelSelection.reset()
					val genreSelection = AppState.genreSelection
					genreSelection.reset()
					if (AppState.epgMode) {
						AppState.visibleItems.value = genreSelection.toDataItems()
					} else {
						AppState.visibleItems.value = channelSelection.toDataItems()
					}
				}
				field = value
				layoutParams.width = if (value) openWidth else closeWidth
				// Once laid out, the width change is animated over the parent and onMenuOpened
				// waits for the transition end. Before the first layout it is called at once.
				// Either way it fires only when opening with focusView focused.
				if (isLaidOut) {
					val group = parent as ViewGroup
					val transition = ChangeBounds()
					transition.addListener(object : Transition.TransitionListener {
						override fun onTransitionEnd(transition: Transition) {
							if (value && focusView.isFocused) AppState.onMenuOpened()
						}

						override fun onTransitionCancel(transition: Transition) {}

						override fun onTransitionPause(transition: Transition) {}

						override fun onTransitionResume(transition: Transition) {}

						override fun onTransitionStart(transition: Transition) {}
					})
					TransitionManager.beginDelayedTransition(group, transition)
				} else if (value && focusView.isFocused) {
					AppState.onMenuOpened()
				}
				requestLayout()
			}
		}

	var epgFraction = 0f
		set(value) {
			field = value
			// Only the end values 0 and 1 are forwarded to the header; values in between are only
			// stored.
			if (value == 0.0f || value == 1.0f) epgView.setEpgFraction(value)
		}

	// первая половина перехода - список гаснет
	var epgFractionStep1 = 0f
		set(value) {
			if (field != value) {
				// For example, 0.25 gives alpha 0.5, and from 0.5 on the list stays hidden. The
				// header gets the value only while it rises.
				if (value < 0.5f) {
					recyclerView.alpha = 1f - 2f * value
				} else recyclerView.alpha = 0f
				if (field < value) epgView.setEpgFraction(value)
				field = value
			}
		}

	// вторая половина перехода - список проявляется
	var epgFractionStep2 = 0f
		set(value) {
			if (field != value) {
				// For example, 0.75 gives alpha 0.5, and up to 0.5 the list stays hidden. The
				// header gets the value only while it falls.
				if (value > 0.5f) {
					recyclerView.alpha = (value - 0.5f) * 2f
				} else recyclerView.alpha = 0f
				if (field > value) epgView.setEpgFraction(value)
				field = value
			}
		}

	/**
	 * Time of the previous row focus change, used for the 100 ms animation check.
	 */
	private var lastFocusChangeTime: Long = 0L

	var onFocus: ((Boolean) -> Unit)? = null
}
