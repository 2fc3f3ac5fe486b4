/*
 * Shows a dashboard of weather, news and catalog widgets inside a MotionLayout, fills them from
 * DashboardViewModel's LiveData and flows, and hands control back to the activity-scoped MainModel
 * through show() when dismissed. On the first onViewCreated of a fragment instance the root starts
 * transparent and IntroAnimation runs once before the first draw, sliding the widgets in. Only
 * after the content slide ends does WeatherNewsAttacher inflate the weather and news layouts.
 * Later view creations skip the animation and attach those layouts at once. Focus entering the
 * catalog or the widget container moves the MotionLayout to its start or end state, and both back
 * presses and single taps run close().
 */
package tv.zaltato.android.ui.dashboard

import android.annotation.SuppressLint
import android.content.Context
import android.os.Bundle
import android.view.GestureDetector
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.activity.OnBackPressedCallback
import androidx.annotation.Keep
import androidx.asynclayoutinflater.view.AsyncLayoutInflater
import androidx.constraintlayout.motion.widget.MotionLayout
import androidx.core.view.OneShotPreDrawListener
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import catalogmeta.MetaInflateListener
import com.google.android.material.snackbar.Snackbar
import bank.BankData
import weather.Weather as WeatherData
import dashboardmodel.DashboardViewModel
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.flow.launchIn
import inflatelistener.InflateListener
import kotlinx.coroutines.flow.onEach
import mainmodel.MainModel
import overlay.OverlayFragment
import tv.zaltato.android.MainActivity
import tv.zaltato.android.R
import tv.zaltato.android.ui.catchUp2.classes.CatalogDataItem
import tv.zaltato.android.ui.dashboard.catalogs.CatalogView
import tv.zaltato.android.ui.dashboard.news.NewsView
import tv.zaltato.android.ui.dashboard.weater.WeatherView
import widgets.NewsItem

@Keep
class DashboardFragment : Fragment() {
    /**
     * Scoped to the activity, so the same MainModel is shared with the host; show() on it is the
     * only way this fragment hands control back.
     */
    private val mainModel: MainModel by activityViewModels()

    private val viewModel: DashboardViewModel by viewModels()

    private lateinit var gestureDetector: GestureDetector

    /**
     * Lives on the fragment instance rather than the view, so it stays false when the view is
     * destroyed and recreated, and the intro animation plays only once per instance.
     */
    private var firstStart: Boolean = true

    // Slides the widgets off screen before handing control back to the main model
    private fun close() {
        val view = view

        // The view is null before onCreateView or after onDestroyView; then there is nothing to
        // animate and the main screen is shown immediately.
        if (view == null) {
            mainModel.show()
        } else {
            val content: View = view.findViewById(R.id.content)

            val catalogButton: View = view.findViewById(R.id.btn_catalog)

            val catalogView: View = view.findViewById(R.id.catalog_view)

            // Moves the content up by its own bottom edge so it ends fully above the screen, e.g.
            // y = 40 and height = 300 give translationY -340, leaving its bottom at 0.
            content
                .animate()
                .setDuration(250)
                .translationY(-(content.y + content.height.toFloat()))
                .start()

            // Moves the catalog down by the distance from its top to the root's bottom edge. Only
            // this animation's end action calls showMainScreen, so the hand-back happens after
            // this 250 ms slide.
            catalogView
                .animate()
                .setDuration(250)
                .translationY(view.height - catalogView.y)
                .withEndAction { showMainScreen() }
                .start()

            // Runs for half the duration, 125 ms, so the button is gone before the other two
            // slides finish.
            catalogButton
                .animate()
                .setStartDelay(0)
                .setDuration(250 / 2)
                .translationY(view.height - catalogButton.y)
                .start()
        }
    }

    /**
     * A do-nothing end action for the catalog's intro slide.
     */
    object EmptyRunnable : Runnable {

        override fun run() {

        }
    }

    /**
     * Inflates each widget's layout off the main thread with AsyncLayoutInflater, using the widget
     * itself as parent. Each result goes to an InflateListener built for that widget.
     */
    class WeatherNewsAttacher(
        private val weatherView: WeatherView,
        private val newsView: NewsView
    ) : Runnable {
        override fun run() {
            AsyncLayoutInflater(weatherView.context).inflate(
                weatherView.getLayoutId(),
                weatherView,
                InflateListener(weatherView)
            )

            AsyncLayoutInflater(newsView.context).inflate(
                newsView.getLayoutId(),
                newsView,
                InflateListener(newsView)
            )
        }
    }

    /**
     * Runs as a pre-draw listener, so the positions of content, catalog and button are already
     * laid out when the starting offsets are computed from them.
     */
    class IntroAnimation(
        view: View,
        private val root: View,
        private val catalog: CatalogView,
        private val button: View,
        private val weather: WeatherView,
        private val news: NewsView
    ) : Runnable {
        override fun run() {
            val content: View = root.findViewById(R.id.content)

            // Uses the same offsets that close() animates to, so the intro is the exact reverse of
            // the exit.
            content.translationY = -(content.y + content.height.toFloat())

            catalog.translationY = root.height - catalog.y

            button.translationY = root.height - button.y

            // The root becomes visible only after every offset is set, so no frame shows the
            // widgets in their final places before the slide.
            root.alpha = 1f

            // Weather and news layouts are inflated only when this 250 ms slide ends, keeping that
            // work out of the animation.
            content.animate()
                .setDuration(250)
                .translationY(0f)
                .withEndAction(WeatherNewsAttacher(weather, news))
                .start()
            catalog.animate()
                .setDuration(250)
                .translationY(0f)
                .withEndAction(EmptyRunnable)
                .start()
            // Starts after the 250 ms delay and takes 125 ms, so the button slides in after the
            // other two finish, at 375 ms in total.
            button.animate()
                .setStartDelay(250)
                .setDuration(250 / 2)
                .translationY(0f)
                .start()
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // Registered with this fragment as lifecycle owner, so it intercepts back only while the
        // fragment is at least started, and routes back presses to the animated close().
        requireActivity().onBackPressedDispatcher.addCallback(
            this,
            object : OnBackPressedCallback(true) {

                override fun handleOnBackPressed() {
                    close()
                }
            }
        )
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // attachToRoot is false because the fragment manager adds the view. onViewCreated casts
        // this root to MotionLayout.
        return inflater.inflate(R.layout.dashboard, container, false)
    }

    private fun showMainScreen() {
        mainModel.show()
    }

    private fun openOverlayFragment(v: View) {
        // Replaces the whole R.id.main container with an OverlayFragment using slide animations.
        // The transaction is not added to the back stack.
        var fragmentTransaction = (requireActivity() as MainActivity).supportFragmentManager.beginTransaction()

        fragmentTransaction
            .setCustomAnimations(
                R.anim.slide_from_down,
                R.anim.slide_to_up,
            )

        val fragment = OverlayFragment()
        val args = Bundle()
        args.putBoolean("REMOVE_BACKGROUND", true)
        fragment.arguments = args

        fragmentTransaction.replace(R.id.main, fragment)
        fragmentTransaction.commit()
    }

    private fun onFirstFocusChange(dashboard: MotionLayout, v: View, hasFocus: Boolean) {
        // Reacts only to gaining focus, skips while the fragment is being removed, and does
        // nothing when already at the start state.
        if (hasFocus && !isRemoving && dashboard.currentState != dashboard.startState) {
            dashboard.transitionToStart()
        }
    }

    private fun onLastFocusChange(dashboard: MotionLayout, v: View, hasFocus: Boolean) {
        // Mirrors onFirstFocusChange, driving the MotionLayout to its end state instead.
        if (!isRemoving && hasFocus && dashboard.currentState != dashboard.endState) {
            dashboard.transitionToEnd()
        }
    }

    private fun bindWeather(weatherView: WeatherView, weatherData: WeatherData) {
        weatherView.weather = weatherData
    }

    private fun bindNewsData(newsView: NewsView, newsData: Array<NewsItem>) {
        newsView.newsData = newsData
    }

    private fun bindBankData(newsView: NewsView, bankData: BankData) {
        newsView.bankData = bankData
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Throws ClassCastException if the dashboard layout's root is not a MotionLayout.
        val dashBoard: MotionLayout = view as MotionLayout

        val catalogButton: View = view.findViewById(R.id.btn_catalog)

        val catalogView: CatalogView = view.findViewById(R.id.catalog_view)
        // A focused catalog child moves the dashboard away from its end state
        catalogView.onChildFocused = { hasFocus ->
            if (hasFocus && !isRemoving && dashBoard.currentState != dashBoard.startState) {
                dashBoard.transitionToStart()
            }
        }
        catalogView.onFocusChangeListener = View.OnFocusChangeListener { view, b ->
            onFirstFocusChange(dashBoard, view, b)
        }

        val weatherView: WeatherView = view.findViewById(R.id.weather)

        val newsView: NewsView = view.findViewById(R.id.news)

        // The observers are bound to viewLifecycleOwner, so they stop when the view is destroyed
        // and are registered again on recreation.
        viewModel.weather.observe(viewLifecycleOwner) { weatherData -> bindWeather(weatherView, weatherData) }

        viewModel.bank.observe(viewLifecycleOwner) { data -> bindBankData(newsView, data) }
        viewModel.news.observe(viewLifecycleOwner) { data -> bindNewsData(newsView, data) }

        // A single tap confirmed, meaning not part of a double tap, closes the dashboard.
        gestureDetector = GestureDetector(
            requireContext(),
            object : GestureDetector.SimpleOnGestureListener() {
                override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
                    close()

                    return true
                }
            }
        )

        // The listener returns the detector's result, so a touch is consumed only when the
        // detector handles it.
        view.setOnTouchListener { _, event ->
            gestureDetector.onTouchEvent(event)
        }

        val vContent: WidgetContainer = view.findViewById(R.id.content)
        // A focused widget moves the dashboard towards its end state
        vContent.onChildFocused = { hasFocus ->
            if (hasFocus && !isRemoving && dashBoard.currentState != dashBoard.endState) {
                dashBoard.transitionToEnd()
            }
        }
        vContent.onFocusChangeListener = View.OnFocusChangeListener { view, b ->
            onLastFocusChange(dashBoard, view, b)
        }

        catalogButton.setOnClickListener { v ->
            openOverlayFragment(v)
        }

        // Kept transparent until IntroAnimation or the else branch below sets alpha to 1.
        dashBoard.alpha = 0f

        catalogView.listener = object : CatalogView.Listener {

            override fun onItemSelected(catalogItem: CatalogDataItem) {
            }

            override fun onIndexChanged(index: Int) {
                viewModel.selectCatalogIndex(index)
            }
        }

        // The catalog metadata layout is inflated asynchronously into catalogView, independently
        // of the intro animation.
        val inflater: AsyncLayoutInflater = AsyncLayoutInflater(catalogView.context)
        inflater.inflate(
            R.layout.dashboard_catalog_meta,
            catalogView,
            MetaInflateListener(catalogView)
        )

        if (firstStart) {
            // OneShotPreDrawListener runs IntroAnimation once, after layout and just before the
            // first draw, then removes itself.
            OneShotPreDrawListener.add(
                view,
                IntroAnimation(
                    view,
                    view,
                    catalogView,
                    catalogButton,
                    weatherView,
                    newsView
                )
            )
            firstStart = false
        } else {
            dashBoard.alpha = 1f
            // Runs synchronously on the main thread, with no animation.
            WeatherNewsAttacher(weatherView, newsView).run()
        }

        viewModel.catalogItems
            .onEach { catalogItems ->
                catalogView.setCatalogItems(catalogItems)
            }
            .launchIn(lifecycleScope)

        viewModel.message
            .onEach { message ->
                if (message.isNotEmpty()) {
                    Snackbar.make(requireView(), message, Snackbar.LENGTH_LONG).show()
                }
            }
            .launchIn(lifecycleScope)

        viewModel.megogoEnabled
            .onEach { enabled ->
                catalogView.megogoEnable = enabled
                // Selects index 1 every time true is emitted.
                if (enabled) {
                    viewModel.selectCatalogIndex(1)
                }
            }
            .launchIn(lifecycleScope)
    }
}
