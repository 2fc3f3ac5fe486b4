package tv.zaltato.android.ui.right.profile

import android.annotation.SuppressLint
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.annotation.Keep
import androidx.core.view.children
import androidx.viewpager.widget.ViewPager
import com.facebook.CallbackManager
import com.facebook.FacebookSdk
import com.google.android.material.tabs.TabLayout
import kotlinx.coroutines.launch
import java.util.Calendar
import java.util.Locale
import form.BaseFormLayout
import form.Poster
import stat.StatAdapter
import stat.StatComparator
import stat.StatTracker
import tv.zaltato.android.R
import tv.zaltato.android.ui.right.FormButton

@Keep
class ProfileLayout : BaseFormLayout<ProfileModel>() {

	companion object

	// Facebook
	private var fbCallback: CallbackManager? = null

	// Stat
	private var stat: StatTracker? = null

	data class TabItem(val icon: Int, val layout: Int, val text: Int = -1)

	override lateinit var poster: Poster
	override val viewModelClass get() = ProfileModel::class.java
	override val dataResource get() = R.array.profile_tabs__ids

	private lateinit var tabs: TabLayout
	lateinit var viewPager: ViewPager

	@SuppressLint("CutPasteId")
	override fun getData(postFunction: () -> Unit) {
		viewPager = findViewById(R.id.viewPager)
		tabs = findViewById(R.id.tabs)

		formView.setOnFocusSearch { requestedFocus, direction ->
			(requestedFocus to direction).let { (focus, dir) ->
				when {
					// Up from a tab goes to the poster when it can take focus. Otherwise it finds
					// the page whose tag equals currentItem, and yields null if no page matches.
					focus is TabLayout.TabView && dir == View.FOCUS_UP -> {
						if (poster.isFocusable) poster else {
							// Last edit field of the first input on the current page, or the input itself
							return@setOnFocusSearch (viewPager.findViewWithTag<View>(viewPager.currentItem) as? ViewGroup)?.let {
								it.children.firstOrNull { it is ProfileInputLayout }?.let { input ->
									(input as ViewGroup).children.lastOrNull { it is EditText } ?: input
								}
							}
						}
					}
					// Returning null leaves the default focus search in charge.
					focus == poster && dir == View.FOCUS_DOWN -> {
						null
					}
					// Down from a form button focuses the page's first input and returns it as the
					// target.
					focus is FormButton && dir == View.FOCUS_DOWN -> {
						(viewPager.findViewWithTag<View>(viewPager.currentItem) as? ViewGroup)?.let {
							it.children.firstOrNull { it is ProfileInputLayout }?.apply { requestFocus() }
						}
					}
					else -> null
				}
			}
		}

		viewModel.apply {
			avatar observe { it.getCardData(poster) }
			firstName observe { it.getTextData(viewPager.findViewWithTag<View>(viewPager.currentItem), this) }
			lastName observe { it.getCardData(viewPager.findViewWithTag<View>(viewPager.currentItem)) }
			email observe { it.getChoiceData(viewPager.findViewWithTag<View>(viewPager.currentItem)) }
			phone observe { it.getStateData(viewPager.findViewWithTag<View>(viewPager.currentItem)) }
			phoneMode observe { it.getCardData(viewPager.findViewWithTag<View>(viewPager.currentItem)) }
			phoneError observe { it.setTextError(viewPager.findViewWithTag<View>(viewPager.currentItem)) }
			location observe { it.getCardData(viewPager.findViewWithTag<View>(viewPager.currentItem)) }
			birthday observe { it.getChoiceData(viewPager.findViewWithTag<View>(viewPager.currentItem)) }
			gender observe { it.getStateData(viewPager.findViewWithTag<View>(viewPager.currentItem)) }
			password observe { it.setTextData(viewPager.findViewWithTag<View>(viewPager.currentItem), this) }
			ipEnter observe { it.getCardData(viewPager.findViewWithTag<View>(viewPager.currentItem)) }
			google observe { it.getChoiceData(viewPager.findViewWithTag<View>(viewPager.currentItem)) }
			facebook observe { it.getStateData(viewPager.findViewWithTag<View>(viewPager.currentItem)) }
			ready observe ready@{
				setupView(postFunction)
			}
		}
	}

	override fun getFocusPosterDown() = tabs.getTabAt(viewPager.currentItem)?.view

	override fun getStatView(): View? {
		// The tracker is created once and reused, but its items are rebuilt on every call.
		if (stat == null) stat = StatTracker(context)
		stat!!.apply {
			adapter.apply {
				val models = viewModel.achieves
				val alist = mutableListOf<ProfileModel.Achieve>()

				for (item in models) {
					// Keeps only achieves with a nonzero reached whose progress is outside 1..2,
					// so progress 0 or 3 stays.
					if ((item.reached != 0 && item.progress !in 1..2)) alist.add(item) else continue
				}

				val array = alist.map { model ->
					StatAdapter.StatItem(
												model.category,
												model.code,
												model.reached,
												model.title.uppercase(Locale.getDefault()),
												model.description,
												model.progress,
												model.reward.money,
												model.reward.bonus
										)
				}.toTypedArray()
				val result = array.toMutableList()
				// Sorting is skipped when there are zero or one items.
				if (result.size > 1) result.sortWith(StatComparator())

				val cal = Calendar.getInstance()
				var oldMonth = cal.get(Calendar.MONTH)
				var oldYear = cal.get(Calendar.YEAR)

				// Each item's reached is in seconds, so it is scaled to milliseconds as a Long to
				// avoid Int overflow (1_700_000_000 becomes 1_700_000_000_000). newMonth is true
				// when the year differs from the previous item's, and the first item is compared
				// with the current year.
				for (a in result) {
					cal.timeInMillis = a.reached * 1000L
					val month = cal.get(Calendar.MONTH)
					val year = cal.get(Calendar.YEAR)
					a.newMonth = year != oldYear

					oldMonth = month
					oldYear = year
				}

				items = result.toTypedArray()
				// Views are refreshed only while notifyEnabled is set.
				if (notifyEnabled) notifyDataSetChanged()
			}
		}

		return stat
	}

	override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
		when (requestCode) {
			// Picked avatar image
			2001 -> {
				// Only an intent that carries a URI updates the avatar.
				data?.takeIf { it.data != null }?.let { setProfileAvatar(it.data!!) }
			}
			2002 -> {
				scope.launch { activityResultImpl(resultCode, data) }
			}
			else -> {
				when {
					// Other codes are forwarded only if they are Facebook request codes, and are
					// dropped while fbCallback is null.
					FacebookSdk.isFacebookRequestCode(requestCode) -> {
						fbCallback?.onActivityResult(requestCode, resultCode, data)
					}
				}
			}
		}
	}

}
