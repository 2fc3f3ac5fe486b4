/*
 * Runs the TV dashboard screen. onCreate builds the row adapters once and subscribes to the
 * view-model, settings and metadata streams. onViewCreated then wires the root menu, the widget
 * rows, the catalogue buttons and the content rows to listener objects that each receive the
 * fragment. Every stream value goes to a handler object built with the fragment, and all but the
 * second selectedChannel collection run only while the fragment is at least started. Data loading
 * starts from onCreateAnimation when an enter runs without an animation, or from onResume if no
 * animation hook ran. Focus is saved in onStop and restored in onStart, and applyCollapseProgress
 * places the layout between its expanded and collapsed states.
 */
package tv.zaltato.dashboard

import android.graphics.drawable.Drawable
import android.graphics.drawable.LayerDrawable
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.util.Log
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult
import androidx.core.view.OneShotPreDrawListener
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer
import androidx.lifecycle.flowWithLifecycle
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import base.BaseFragment
import by.kirich1409.viewbindingdelegate.viewBinding
import channels.ChannelAdapter
import com.google.android.material.snackbar.Snackbar
import common.ActionHandlers
import common.SpacingDecoration
import drawables.DashboardDrawable
import drawables.LetterDrawable
import drawing.RowPreDrawAction
import factories.ViewModelLambdas
import focus.RowListener
import images.ImageManager
import javax.inject.Inject
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import listeners.AnimationListeners
import listeners.InterfaceLayoutListeners
import metadata.RowMeta
import metadata.RowMeta as RowMetaRepository
import network.NetworkManager
import predraw.RootPreDrawAction
import results.ResultCallbacks
import rootmenu.RootMenuAdapter
import rowlayout.FocusGravity
import rowlayout.Orientation
import adapter.RowAdapter
import screen.DashboardCallbacks
import screen.DashboardClickListener
import screen.LauncherCallbacks
import screen.OnAlertRequest
import screen.OnAlertRequestOne
import screen.OnLastEpg
import screen.OnLatestRowResponse
import screen.OnMainHistory
import screen.OnMetaChanges
import screen.OnPinRequestParam
import screen.OnRowsVisibility
import screen.OnSelectedChannel
import screen.OnSelectedChannelFocus
import screen.OnSettingsChanged
import screen.OnTrailerIndex
import screen.OnTrailers
import screen.OnWatchedEvent
import screen.OnWidgetItems
import screen.ResultContract
import screen.RowCallbacks
import screen.RowFocusChangeListener
import screen.RowFocusListener
import screen.WeatherClickListener
import services.DashboardService
import settings.Settings
import settings.UserSettings
import tv.zaltato.android.R
import tv.zaltato.dashboard.catalog.CatalogSelectButton
import tv.zaltato.dashboard.data.WidgetsModel
import utils.dp
import viewbinding.DashboardBinding
import viewmodel.DashboardModel
import viewmodel.DashboardScreenModel
import viewmodel.FocusAction
import viewmodel.RowSelection
import weather.WeatherAdapter

/**
 * State set outside onViewCreated (the adapters, the saved focus and the view models) outlives
 * view recreation, so a view rebuilt from the back stack reuses it.
 */
class DashBoardFragment : BaseFragment(R.layout.dashboard_module_fargment, 4) {
    /**
     * The injected fields are first read in onCreate, so injection must be done before it runs;
     * reading a lateinit field earlier throws UninitializedPropertyAccessException.
     */
    @Inject
    lateinit var dashboardService: DashboardService

    @Inject
    lateinit var networkManager: NetworkManager

    @Inject
    lateinit var imageManager: ImageManager

    @Inject
    lateinit var meta: RowMeta

    @Inject
    lateinit var settings: Settings

    /**
     * Both adapters are created in onCreate, which runs before onViewCreated attaches them to the
     * rows.
     */
    lateinit var weatherAdapter: WeatherAdapter
    lateinit var contentRowAdapter: RowAdapter
    /**
     * Set true by any onCreateAnimation call and never reset in this class; once it is true,
     * onResume no longer loads data.
     */
    var animationCreated: Boolean = false

    // Id of the view that had focus when the fragment was stopped.
    private var savedFocusId: Int = 0

    /**
     * Reads the bindings of the current view, so use it only between onViewCreated and
     * onDestroyView.
     */
    val binding: DashboardBinding by viewBinding(DashboardBinding::bind)
    /**
     * viewModels() scopes each model to this fragment, so all three keep their state across view
     * recreation; dashboardViewModel takes its factory from ViewModelLambdas.
     */
    val mainViewModel: DashboardScreenModel by viewModels()
    val widgetsViewModel: WidgetsModel by viewModels()
    val dashboardViewModel: DashboardModel by viewModels(factoryProducer = ViewModelLambdas(28, this))
    /**
     * Created with the fragment and attached to each new channels row view.
     */
    val channelAdapter = ChannelAdapter()

    /**
     * Activity-result registration must happen before the fragment is created, which is why it
     * sits in init and property initializers; registering later throws IllegalStateException.
     */
    init {
        registerForActivityResult(ResultContract(), ResultCallbacks(17))
        registerForActivityResult(StartActivityForResult(), ResultCallbacks(18))
    }

    val launcherOne = registerForActivityResult(StartActivityForResult(), LauncherCallbacks(this, 0))
    val launcherTwo = registerForActivityResult(StartActivityForResult(), LauncherCallbacks(this, 1))

    // Focus position of the content rows, restored on the next start; -1 when none.
    private var savedFocusPosition: Int = -1
    /**
     * Attached to the root in onStart and removed in onStop, so it gets layout events only while
     * the fragment is started.
     */
    private val layoutChangeListener = InterfaceLayoutListeners(this, 12)

    // Moves the dashboard between its expanded (0) and collapsed (1) layout.
    fun applyCollapseProgress(progress: Float) {
        // The content, the catalogue and the header are shifted right by the menu's current width,
        // which does not depend on progress: a 190px menu gives translationX 190 at any progress.
        val currentWidth = binding.rootRecycler.currentWidth
        // reverse fades the expanded-state views while progress fades the collapsed-state views
        // in. At progress 0.25 the catalogue, header and menu have alpha 0.75, and the collapsed
        // label has 0.25.
        val reverse = 1 - progress
        val contentOffset = currentWidth.toFloat()
        binding.contentFrame.translationX = contentOffset
        binding.catalog.root.translationX = contentOffset
        binding.rowHeader.translationX = contentOffset
        // The offsets are pushed to contentFrame on every call, so they follow the header sizes
        // measured at that moment.
        binding.contentFrame.rowOffset = binding.rowHeader.height
        binding.contentFrame.topOffset = binding.catalog.root.height + binding.topAnchor.top
        val headerBottom = (binding.catalog.root.height + binding.topAnchor.top).toFloat()
        // The content moves down by the collapse space: with collapseSpace 200px, a header bottom
        // of 120px and progress 0.5, y is 220.
        binding.contentFrame.y = binding.collapseSpace.height * progress + headerBottom
        binding.catalog.root.alpha = reverse
        binding.rowHeader.alpha = reverse
        binding.rootRecycler.alpha = reverse
        // slideDistance is the gap from the widgets' bottom to the top anchor, less
        // context.dp(16). The widgets get all of it at progress 0 and none at 1; the collapsed
        // panel gets the reverse.
        val slideDistance = binding.topAnchor.top -
                binding.root.context.dp(16) -
                binding.widgetsLayout.bottom
        binding.widgetsLayout.translationY = slideDistance * reverse
        binding.collapsedPanel.translationY = slideDistance * progress
        binding.collapsedLabel.alpha = progress
        // If weatherRecycler's params carry no margins, the offset is 0 and the row does not move.
        val contentWidthLayoutParams =
            binding.weatherRecycler.layoutParams as? ViewGroup.MarginLayoutParams
        val bottomMarginOffset =
            contentWidthLayoutParams?.bottomMargin ?: 0
        binding.weatherRecycler.translationY = bottomMarginOffset * reverse
        binding.expandedLabel.alpha = reverse
        binding.channelsRow.alpha = progress
        binding.collapsedIndicator.alpha = progress
    }

    /**
     * Does nothing while the fragment has no view, that is, before onCreateView or after
     * onDestroyView.
     */
    fun showMessage(msg: String) {
        view?.let { view ->
            Snackbar.make(view, msg, Snackbar.LENGTH_LONG).show()
        }
    }

    /**
     * Asks both models to load. Called from onCreateAnimation on an enter without an animation, or
     * from onResume when no animation hook ran.
     */
    fun loadDashboardData() {
        widgetsViewModel.loadWidgetsData()
        dashboardViewModel.loadDashboardData()
    }

    /**
     * Navigates to the player with epgId, channelId and the start position i in the destination's
     * arguments; findNavController throws if the fragment is not inside a navigation host.
     */
    fun openPlayer(epgId: Long, channelId: Long, i: Int) {
        val navController = findNavController()
        navController.navigate(
                R.id.to_media_player,
                Bundle().apply {
                    putLong("player_zaltato_epg_id", epgId)
                    putLong(
                        "player_zaltato_channel_id",
                        channelId
                    )
                    putInt("player_data_start_position", i)
                })
    }

    /**
     * Runs once per fragment instance, so the adapters and subscriptions made here outlive view
     * recreation; every launchIn collection ends when lifecycleScope is cancelled at destroy.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Hides the system bars; skipped when no activity is attached.
        activity?.let { WindowCompat.getInsetsController(it.window, it.window.decorView).hide(WindowInsetsCompat.Type.systemBars()) }
        // The callback is bound to the fragment's lifecycle, so it handles back presses only while
        // the fragment is at least started.
        activity
            ?.onBackPressedDispatcher
            ?.addCallback(
                this,
                // Back closes the root menu, else leaves the dashboard.
                object : OnBackPressedCallback(true) {
                    override fun handleOnBackPressed() {
                        // Closing an open menu consumes the press; only a closed menu lets back
                        // leave the screen.
                        if (binding.rootRecycler.open) binding.rootRecycler.open = false
                        else findNavController().navigateUp()
                    }
                }
            )
        val networkManager: NetworkManager = this.networkManager
        val imageManager: ImageManager = this.imageManager
        val settings: Settings =
            this.settings
        // Throws ClassCastException if the injected Settings is not a UserSettings.
        val userManager = (settings as UserSettings).userManager
        val signal = userManager.account.signal()
        val scopes = lifecycleScope
        // The row adapter gets the account signal, the fragment's scope and the image and network
        // managers.
        contentRowAdapter = RowAdapter(
            signal,
            scopes,
            imageManager,
            networkManager
        )
        weatherAdapter = WeatherAdapter(this.networkManager)
        val deleteRequest =
            this.settings as UserSettings
        // flowWithLifecycle collects only while the fragment is started and restarts collection on
        // each start, so a cold upstream begins again after every stop; the same holds for each
        // stream below that uses it.
        deleteRequest.settingsChanges
            .onEach(
                OnSettingsChanged(
                    this,
                    null
                )
            ).flowWithLifecycle(lifecycle).launchIn(lifecycleScope)
        // Built once and passed to OnLastEpg together with the fragment.
        val lastEpgHandler = ActionHandlers(2, this)
        val lastEpg =
            dashboardViewModel.lastEpg
        lastEpg
            .onEach(
                OnLastEpg(
                    this,
                    lastEpgHandler,
                    null
                )
            ).flowWithLifecycle(lifecycle).launchIn(lifecycleScope)
        val latestRowResponse =
            dashboardViewModel.latestRowResponse
        latestRowResponse
            .onEach(
                OnLatestRowResponse(
                    this,
                    null
                )
            ).flowWithLifecycle(lifecycle).launchIn(lifecycleScope)
        val alertRequestOne =
            dashboardViewModel.alertRequestOne
        alertRequestOne
            .onEach(
                OnAlertRequestOne(
                    this,
                    null
                )
            ).flowWithLifecycle(lifecycle).launchIn(lifecycleScope)
        val rowsVisibility =
            mainViewModel.rowsVisibility
        rowsVisibility
            .onEach(
                OnRowsVisibility(
                    this,
                    null
                )
            ).flowWithLifecycle(lifecycle).launchIn(lifecycleScope)
        val trailers =
            widgetsViewModel.trailers
        trailers
            .onEach(
                OnTrailers(
                    this,
                    null
                )
            ).flowWithLifecycle(lifecycle).launchIn(lifecycleScope)
        val trailerIndex =
            dashboardViewModel.trailerIndex
        trailerIndex
            .onEach(
                OnTrailerIndex(
                    this,
                    null
                )
            ).flowWithLifecycle(lifecycle).launchIn(lifecycleScope)
        val pinRequestParam =
            widgetsViewModel.pinRequestParam
        pinRequestParam
            .onEach(
                OnPinRequestParam(
                    this,
                    null
                )
            ).flowWithLifecycle(lifecycle).launchIn(lifecycleScope)
        val mainHistory =
            widgetsViewModel.mainHistory
        mainHistory
            .onEach(
                OnMainHistory(
                    this,
                    null
                )
            ).flowWithLifecycle(lifecycle).launchIn(lifecycleScope)
        val watchedEvent =
            widgetsViewModel.watchedEvent
        watchedEvent
            .onEach(
                OnWatchedEvent(
                    this,
                    null
                )
            ).flowWithLifecycle(lifecycle).launchIn(lifecycleScope)
        val widgetItems =
            widgetsViewModel.widgetItems
        widgetItems
            .onEach(
                OnWidgetItems(
                    this,
                    null
                )
            ).flowWithLifecycle(lifecycle).launchIn(lifecycleScope)
        // RowMetaRepository is an import alias of RowMeta, so this cast is to the field's own
        // type.
        val metaRepository = meta as RowMetaRepository
        metaRepository.metaChanges
            .onEach(
                OnMetaChanges(
                    this,
                    null
                )
            ).flowWithLifecycle(lifecycle).launchIn(lifecycleScope)
        val selectedRow =
            dashboardViewModel.selectedChannel
        selectedRow
            .onEach(
                OnSelectedChannel(
                    this,
                    null
                )
            ).flowWithLifecycle(lifecycle).launchIn(lifecycleScope)
        // `selectedChannel` is collected a second time for focus handling. This collection is
        // launched straight in `lifecycleScope` rather than with `flowWithLifecycle`.
        val selectedChannel =
            dashboardViewModel.selectedChannel
        // Unlike the other collections, this one keeps running from creation until destroy, even
        // while the fragment is stopped or has no view. OnSelectedChannelFocus can therefore get
        // values in those states.
        val selectedChannelFlow = selectedChannel.onEach(OnSelectedChannelFocus(this, null))
        lifecycleScope.launch { selectedChannelFlow.collect() }
        val alertRequest =
            dashboardViewModel.alertRequest
        // The live data's values as a flow, while collected.
        callbackFlow {
            val observer = Observer<String> { trySend(it) }
            // observeForever registers on each collection start and at once delivers the current
            // value if one is set, so every start re-sends the last alert to OnAlertRequest.
            alertRequest.observeForever(observer)
            // awaitClose keeps the flow open until flowWithLifecycle cancels collection on stop,
            // and then removes the observer.
            awaitClose { alertRequest.removeObserver(observer) }
        }
            .onEach(
                OnAlertRequest(
                    this,
                    null
                )
            ).flowWithLifecycle(lifecycle).launchIn(lifecycleScope)
    }

    /**
     * With enter and a non-zero animation resource, the loaded animation is returned with
     * AnimationListeners attached, and no load happens here. An enter without an animation loads
     * data at once. An exit only defers to super.
     */
    override fun onCreateAnimation(
        transit: Int,
        enter: Boolean,
        nextAnim: Int
    ): Animation? {
        // Set on every call, exits included, which turns off the load fallback in onResume.
        this.animationCreated = true
        if (enter) {
            if (nextAnim != 0) {
                val animation =
                    AnimationUtils.loadAnimation(
                        context,
                        nextAnim
                    )
                animation.setAnimationListener(AnimationListeners(this, 4))
                return animation
            }
            loadDashboardData()
        }
        return super.onCreateAnimation(transit, enter, nextAnim)
    }

    override fun onDestroy() {
        super.onDestroy()

        Log.d("DashBoardFragment", "FR DESTR")
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onResume() {
        super.onResume()
        // Fallback load when no onCreateAnimation call came before resume; after one has, resumes
        // load nothing.
        if (!this.animationCreated) {
            loadDashboardData()
        }
    }

    override fun onStart() {
        super.onStart()
        this.binding.root.interfaceLayoutListener = this.layoutChangeListener
        // Restores the focus saved in onStop by view id, then clears the id so it is used once; an
        // id that matches no view is ignored.
        if (this.savedFocusId != 0) {
            view?.findViewById<View>(this.savedFocusId)?.requestFocus()
            this.savedFocusId = 0
        }
        // Requires selectedChannel to hold a RowSelection, since a null value makes the cast
        // throw. The action and position are set on the current object, and the saved position is
        // cleared.
        if (this.savedFocusPosition >= 0) {
            val selection =
                dashboardViewModel.selectedChannel.value as RowSelection
            selection.action = FocusAction.UPDATE
            selection.position = this.savedFocusPosition
            this.savedFocusPosition = -1
        }
    }

    override fun onStop() {
        // Removed here so layout events reach the fragment only while it is started.
        this.binding.root.interfaceLayoutListener = null
        // Holds 0 when there is no activity or no focused view. A focused view without an id gives
        // View.NO_ID, which the lookup in onStart does not find.
        this.savedFocusId =
            activity?.currentFocus?.id ?: 0
        // onStart acts on this only when it is zero or more.
        this.savedFocusPosition = this.binding.contentFrame.getFocusPosition()
        super.onStop()
    }

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?
    ) {
        // The enter transition waits until startPostponedEnterTransition is called for this
        // fragment.
        postponeEnterTransition()
        // The menu reports each change of its current width to DashboardCallbacks.
        this.binding.rootRecycler.setOnWidthChange(DashboardCallbacks(this, 1))
        // The adapter made in onCreate is reattached to each new view, so its data survives view
        // recreation.
        binding.contentFrame.setAdapter(
            contentRowAdapter
        )
        val root = binding.root
        // OneShotPreDrawListener runs RootPreDrawAction once, just before the root's next draw,
        // after layout has sized the views, and then removes itself.
        OneShotPreDrawListener.add(
            root,
            RootPreDrawAction(
                root,
                this,
                27
            )
        )
        // Horizontal flings on the menu call this with true for open and false for close.
        this.binding.rootRecycler.openRequest =
            DashboardCallbacks(
                this,
                2
            )
        this.binding.root.setOnClickListener(DashboardClickListener(this, 0))
        // The root takes clicks but not focus.
        this.binding.root.isFocusable = false
        // The two LetterDrawables are the layers of the widgets' focus drawable. nextEpg is shared
        // with the weather row's listeners and currentEpg with the channel row's, so each row
        // drives its own layer.
        val currentEpg =
            LetterDrawable(requireContext())
        val nextEpg =
            LetterDrawable(requireContext())
        this.binding.widgetsLayout.focusDrawable =
            LayerDrawable(arrayOf<Drawable>(currentEpg, nextEpg))
        this.binding.topBackground.background =
            DashboardDrawable(requireContext())
        this.binding.bottomBackground.background =
            DashboardDrawable(requireContext())
        this.binding.animationView.speed = 0.5f
        this.binding.firstHeaderButton.setOnClickListener(
            DashboardClickListener(
                this,
                3
            )
        )


        // Both widget rows get no focus drawable of their own, BEGINNING focus gravity and the
        // same vertical layout setup.
        val recyclerView =
            binding.weatherRecycler
        recyclerView.focusDrawable = null
        val startGravity = FocusGravity.BEGINNING
        recyclerView.setFocusGravity(startGravity)
        val vertical = Orientation.VERTICAL
        recyclerView.configureLayout(
            vertical,
            true,
            null
        )
        recyclerView.setOnFocusChangeListener(RowFocusChangeListener(nextEpg, 0))
        // Like the root action, RowListener runs once before this row's next draw.
        OneShotPreDrawListener.add(
            recyclerView,
            RowListener(
                recyclerView,
                nextEpg,
                this,
                20,
                0
            )
        )
        recyclerView.setFocusListener(RowFocusListener(nextEpg, 0))
        recyclerView.addItemDecoration(SpacingDecoration(3))
        recyclerView.setAdapter(
            weatherAdapter
        )
        recyclerView.setOnClickListener(
            WeatherClickListener(
                this
            )
        )

        val channelsRow =
            binding.channelsRow
        channelsRow.focusDrawable = null
        channelsRow.setFocusGravity(startGravity)
        channelsRow.configureLayout(
            vertical,
            true,
            null
        )
        channelsRow.setOnFocus(
            RowCallbacks(
                this,
                2
            )
        )
        channelsRow.setOnFocusChangeListener(RowFocusChangeListener(currentEpg, 1))
        OneShotPreDrawListener.add(
            channelsRow,
            RowPreDrawAction(
                channelsRow,
                currentEpg,
                this,
                channelsRow,
                8
            )
        )
        channelsRow.setFocusListener(RowFocusListener(currentEpg, 1))
        channelsRow.addItemDecoration(SpacingDecoration(4))
        channelsRow.setAdapter(channelAdapter)
        binding.thirdHeaderButton.setOnClickListener(
            DashboardClickListener(
                this,
                4
            )
        )
        binding.secondHeaderButton.setOnClickListener(
            DashboardClickListener(
                this,
                5
            )
        )
        (binding.catalog.thirdCatalogButton as CatalogSelectButton).setOnClickListener(
            DashboardClickListener(
                this,
                6
            )
        )
        (binding.catalog.sixthCatalogButton as CatalogSelectButton).setOnClickListener(
            DashboardClickListener(
                this,
                7
            )
        )
        (binding.catalog.fifthCatalogButton as CatalogSelectButton).setOnClickListener(
            DashboardClickListener(
                this,
                8
            )
        )
        (binding.catalog.secondCatalogButton as CatalogSelectButton).setOnClickListener(
            DashboardClickListener(
                this,
                9
            )
        )
        (binding.catalog.fourthCatalogButton as CatalogSelectButton)
            .setOnClickListener(
                DashboardClickListener(
                    this,
                    1
                )
            )
        (binding.catalog.firstCatalogButton as CatalogSelectButton)
            .setOnClickListener(
                DashboardClickListener(
                    this,
                    2
                )
            )
        val rootPressRecyclerView =
            binding.contentFrame
        rootPressRecyclerView.setFocusGravity(
            FocusGravity.SCROLLBAR
        )
        // The same decoration instance is added to both mainRow and secondRow.
        val headerDecoration = SpacingDecoration(2)
        val mainRow = rootPressRecyclerView.mainRow
        mainRow.addItemDecoration(headerDecoration)
        val secondRow =
            rootPressRecyclerView.secondRow
        secondRow.addItemDecoration(
            headerDecoration
        )
        // Meta changes, clicks and long clicks on the content rows go to listener objects that
        // hold the fragment.
        rootPressRecyclerView.onMetaChange = (
            DashboardCallbacks(
                this,
                0
            )
        )
        rootPressRecyclerView.onClick = (
            RowCallbacks(
                this,
                0
            )
        )
        rootPressRecyclerView.onLongClick = (
            RowCallbacks(
                this,
                1
            )
        )
        this.binding.rootRecycler.setAdapter(RootMenuAdapter())
        // Orientation 1 is RecyclerView.VERTICAL, not reversed.
        this.binding.rootRecycler
            .setLayoutManager(
                LinearLayoutManager(
                    requireContext(),
                    1,
                    false
                )
            )
        // Initial focus is chosen only when onStop saved none, because onViewCreated runs before
        // onStart restores saved focus. visibilityState 0 focuses the content rows, 1 focuses the
        // widgets, and any other value leaves focus as it is.
        if (this.savedFocusId == 0) {
            val visibilityState = mainViewModel.visibilityState
            if (visibilityState != 0) {
                if (visibilityState == 1) {
                    this.binding.widgetsLayout.requestFocus()
                }
            } else {
                this.binding.contentFrame.requestFocus()
            }
        }
    }
}
