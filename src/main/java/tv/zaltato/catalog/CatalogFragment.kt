/*
 * Hosts the catalog screen: a scrolling column of programs, a filter panel above it and a side
 * menu that pushes the content aside. onCreate leaves the screen if OttService is unavailable.
 * Otherwise it builds the ColumnAdapter and starts collecting the model and metadata flows, each
 * passed to a handler built with this fragment. onViewCreated returns early when onCreate bailed
 * out; otherwise it wires the column, filter view and menu, and may hide everything until a reveal
 * runs. Column scrolling and menu progress feed back into view translations through
 * onColumnScrolled and applyMenuProgress.
 */
package tv.zaltato.catalog

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import androidx.core.view.OneShotPreDrawListener
import androidx.core.view.children
import androidx.fragment.app.viewModels
import androidx.recyclerview.widget.RecyclerView
import base.BaseFragment
import by.kirich1409.viewbindingdelegate.viewBinding
import callbacks.FragmentCallback
import columns.ColumnAdapter
import columns.ColumnFocusDrawable
import columns.ColumnItemDecoration
import epg.EpgEntry as Program
import factories.ViewModelLambdas as FragmentFactoryProducer
import filters.FilterModel
import finder.SearchListener
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import handlers.ColumnFocusListener
import handlers.ColumnItemHandler
import handlers.FiltersHandler
import handlers.LoadingHandler
import handlers.MetaHandler
import handlers.ProgressHandler
import handlers.QueryHandler
import handlers.RevealHandler
import handlers.RowsHandler
import handlers.TagsHandler
import images.ImageManager
import javax.inject.Inject
import listeners.EnterAnimationListener
import listeners.FragmentListener
import loader.CatalogLoader
import network.NetworkManager
import adapter.RowAdapter as OttRowAdapter
import metadata.RowMeta as OttRowMeta
import ott.OttService
import settings.Settings
import settings.UserSettings
import metadata.RowMeta
import tasks.ViewTask
import tv.zaltato.android.R
import tv.zaltato.catalog.catalog.CatalogModel
import tv.zaltato.catalog.databinding.CatalogModuleFragmentBinding
import utils.pendingFlag
import utils.setFullscreenMode

class CatalogFragment : BaseFragment(R.layout.catalog_module_fragment, 2), SearchListener {

	val binding by viewBinding(CatalogModuleFragmentBinding::bind)
	@Inject lateinit var settings: Settings
	@Inject lateinit var ottService: OttService
	@Inject lateinit var meta: RowMeta
	@Inject lateinit var catalogLoader: CatalogLoader
	@Inject lateinit var networkManager: NetworkManager
	@Inject lateinit var imageManager: ImageManager
	val catalogModel by viewModels<CatalogModel>()

	val filterModel by viewModels<FilterModel>(factoryProducer = FragmentFactoryProducer(23, this))

	/**
	 * Checked together in onViewCreated: if any of the three is pending, the screen starts
	 * transparent and RevealHandler is launched.
	 */
	val layoutPending = pendingFlag()
	val scrollPending = pendingFlag()
	val filterPending = pendingFlag()

	lateinit var rowAdapter: OttRowAdapter
	/**
	 * Assigned only in onCreate after the service check, so onViewCreated tests isInitialized
	 * before using it.
	 */
	lateinit var columnAdapter: ColumnAdapter

	/**
	 * Packs the program's EPG id, its channel id and the start position into a Bundle; the key
	 * strings must match those the player destination looks up.
	 */
	fun openPlayer(program: Program, startPosition: Int) {
		val navController = findNavController()
		val bundle = Bundle()
		bundle.putLong("player_zaltato_epg_id", program.id)
		bundle.putLong("player_zaltato_channel_id", program.channelId)
		bundle.putInt("player_data_start_position", startPosition)
		navController.navigate(R.id.to_media_player, bundle)
	}

	// Фильтр уезжает вверх вместе с прокруткой колонки
	fun onColumnScrolled(recyclerView: RecyclerView) {
		val filter = binding.filterView
		val offset = recyclerView.computeVerticalScrollOffset()
		// Moves the filter up by 1.5 times the scroll offset, capped at its own height so it stops
		// once fully hidden: with height 200, offset 100 gives -150, and offset 150 gives -225,
		// capped to -200.
		filter.translationY = (if (offset * 1.5f > filter.height) -filter.height else -offset * 1.5f).toFloat()
	}

	// Сдвигает контент по прогрессу открытия меню и обрезает меню по его краю
	fun applyMenuProgress(progress: Float) {
		// Progress 0 leaves the content in place and 1 puts its left edge at the menu's right
		// edge; the clip follows the content's current left edge. With menu right 400, content
		// left 100 and progress 0.5, translationX is 150 and the clip is at 250.
		binding.catalogContent.translationX = (binding.rootMenu.right - binding.catalogContent.left) * progress
		val rootMenu = binding.rootMenu
		val left = binding.catalogContent.left.toFloat()
		rootMenu.setClipRight(binding.catalogContent.translationX + left)
	}

	/**
	 * Each flag is written only if not yet set, so repeated calls change nothing.
	 */
	fun markEntered() {
		if (filterModel.entered.isSet().not()) {
			filterModel.entered.set(true)
		}
		//Проверяем инициаизированна ли [CatalogModel]
		if (catalogModel.initialized.not()) {
			catalogModel.initialized = true
		}
	}

	/**
	 * Text edits are ignored; only onSearch and onClearSearch reach filterModel.
	 */
	override fun onTextChanged(string: String) {}

	override fun onSearch(search: String?) {
		filterModel.search(search)
	}

	override fun onClearSearch() {
		// Clearing is sent as an empty search, not a null one.
		filterModel.search("")
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)

		activity?.setFullscreenMode(true)

		//Проверяем на налачии сервиса [OttService]
		if (ottService.isAvailable() == false) {
			// Returns before columnAdapter is set and before any flow is collected; onViewCreated
			// relies on this by checking the service and the adapter again.
			findNavController().popBackStack()
			return
		}
		val scope = lifecycleScope
		// The cast requires the injected Settings to be a UserSettings, and the EPG offset is read
		// once here, as it is when the fragment is created.
		columnAdapter = ColumnAdapter(
			scope,
			networkManager,
			imageManager,
			(settings as UserSettings).epgOffset.value.get(),
			ColumnItemHandler(this)
		)
		// Collection uses the fragment's lifecycleScope, so it starts in onCreate before any view
		// exists and lasts until the fragment is destroyed, across view recreation.
		filterModel.rowsState.onEach(RowsHandler(this, null)).launchIn(lifecycleScope)
		catalogModel.progressState.onEach(ProgressHandler(this, null)).launchIn(lifecycleScope)
		filterModel.filtersState.onEach(FiltersHandler(this, null)).launchIn(lifecycleScope)
		filterModel.tagsState.onEach(TagsHandler(this, null)).launchIn(lifecycleScope)
		filterModel.loadingState.onEach(LoadingHandler(this, null)).launchIn(lifecycleScope)
		filterModel.queryState.onEach(QueryHandler(this, null)).launchIn(lifecycleScope)
		(meta as OttRowMeta).changes.onEach(MetaHandler(this, null)).launchIn(lifecycleScope)
	}


	override fun onCreateAnimation(transit: Int, enter: Boolean, nextAnim: Int): Animation? {
		if (enter) {
			if (nextAnim != 0) {
				// With an enter animation, markEntered is not called here and the attached
				// listener gets the fragment; without one, markEntered runs at once.
				val anim = AnimationUtils.loadAnimation(context, nextAnim)
				anim.setAnimationListener(EnterAnimationListener(this, 2))
				return anim
			}
			markEntered()
		}
		return super.onCreateAnimation(transit, enter, nextAnim)
	}

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		if (ottService.isAvailable() == false) return
		if (this::columnAdapter.isInitialized.not()) return

		val root = binding.root
		// ViewTask runs once, just before the root's next draw.
		OneShotPreDrawListener.add(root, ViewTask(root, this, 23))
		// Set before the adapter is attached, from the row meta's layout params rather than a
		// measured size.
		columnAdapter.itemHeight = binding.rowMetaCenter.layoutParams.height
		binding.root.setInterfaceLayoutListener(FragmentListener(this, 11))
		binding.rootMenu.setListener(FragmentListener(this, 1))
		// The model outlives the view, so focus returns to the menu if it was left open.
		if (catalogModel.isExpanded) {
			binding.rootMenu.requestFocus()
		} else {
			binding.catalogColumn.requestFocus()
		}

		val column = binding.catalogColumn
		column.setItemIsClickable(false)
		val focusDrawable = ColumnFocusDrawable(column.context)
		column.focusDrawable = focusDrawable
		column.setFocusListener(ColumnFocusListener(focusDrawable))
		column.setAdapter(columnAdapter)
		// The column's top padding equals rowMetaCenter's top margin, or 0 when its params carry
		// no margins.
		column.setPadding(column.paddingLeft, (binding.rowMetaCenter.layoutParams as? ViewGroup.MarginLayoutParams)?.topMargin ?: 0, column.paddingRight, column.paddingBottom)
		column.addItemDecoration(ColumnItemDecoration(binding.rowMetaTop.layoutParams.height, binding.rowMeta.layoutParams.height, focusDrawable, FragmentCallback(17, this)))
		column.addOnScrollListener(object : RecyclerView.OnScrollListener() {
			override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
				onColumnScrolled(recyclerView)
			}
		})
		// FilterLayout keeps only a soft reference to this model.
		binding.filterView.setFilter(filterModel)

		// Any pending flag sets the column, each filter child, the row metadata and the menu
		// content to alpha 0; RevealHandler is then launched in lifecycleScope.
		if (scrollPending.isPending() || layoutPending.isPending() || filterPending.isPending()) {
			binding.catalogColumn.setAlpha(0f)
			binding.filterView.children.forEach { it.setAlpha(0f) }
			binding.rowMeta.contentAlpha = 0f
			binding.rootMenu.setContentAlpha(0f)
			lifecycleScope.launch { RevealHandler(this@CatalogFragment, null)(this) }
		}
	}
}
