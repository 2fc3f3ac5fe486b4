package tv.zaltato.android.ui.right.profile

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.os.SystemClock
import android.text.format.DateUtils
import android.util.TypedValue
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.widget.Chronometer
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TextView

import androidx.annotation.DrawableRes
import androidx.annotation.IdRes
import androidx.annotation.Keep
import androidx.annotation.LayoutRes
import androidx.annotation.StringRes
import androidx.core.view.children
import androidx.viewpager.widget.ViewPager
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.tabs.TabLayout

import java.util.Timer
import java.util.TimerTask

import me.BaseFormLayout
import me.Poster
import me.PosterLayout

import re.AvatarPoster
import re.LogoPoster
import re.NamePoster
import re.PosterView
import re.ProfileFab

import se.StatTracker
import tv.zaltato.android.BuildConfig
import tv.zaltato.android.R
import tv.zaltato.android.internal.Auth

@Keep
class ProfileLayout(context: Context) : BaseFormLayout<ProfileModel>(context) {
	
	/**
	 * text defaults to -1 when a tab has no title resource.
	 */
	data class TabItem(
		@DrawableRes val icon: Int, @LayoutRes val layout: Int, @StringRes val text: Int = -1,
	)
	
	override val poster: PosterLayout = object : PosterView(context) {
		
		/**
		 * This returns null when no view model is attached or the poster type isn't handled. The
		 * avatar bitmap also goes through onNamePoster, carried in the third slot.
		 */
		override fun onPoster(poster: Poster?, event: PosterView.Focus): View? {
			// Read once so every branch sees the same view model.
			val viewModel = viewModel
			return when (poster) {
				is LogoPoster -> viewModel?.let {
					onLogoPoster(
						PosterItem(
							poster.logo,
							null,
							null,
							null,
							true,
							showLogo = poster.colored,
							onFocus = null,
						)
					)
				}
				
				is NamePoster -> viewModel?.let {
					onNamePoster(
						PosterItem(
							null,
							null,
							null,
							poster.name,
							false,
							showLogo = false,
							onFocus = null,
						)
					)
				}
				
				is AvatarPoster -> viewModel?.let {
					onNamePoster(
						PosterItem(
							null,
							null,
							poster.bitmap,
							null,
							false,
							showLogo = false,
							onFocus = null,
						)
					)
				}
				
				else -> null
			}
		}
		
	}.also { addView(it, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)) }
	
	private val fab = object : ProfileFab(context) {
		override fun onClickCancel(layout: ProfileFab) {
			// Restoring the profile needs an attached view model. Without one, cancel does
			// nothing.
			viewModel?.also { viewModel ->
				StatManager.sendStatEvent(layout.context, "\u0420\u0435\u0441\u0442\u0430\u0440\u0442 \u043f\u0440\u043e\u0444\u0438\u043b\u044e")
				viewModel.restoreProfile()
			}
		}
	}.also { addView(it, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)) }
	
	private lateinit var tabs: TabLayout
	
	lateinit var viewPager: ViewPager
	private var tabItems: Array<TabItem> = emptyArray()
	
	/**
	 * This button exists only in debug builds and is null otherwise. Its "PROFILE" tag is what
	 * focusSearch matches on.
	 */
	private val fabAccountProfile = if (BuildConfig.DEBUG) {
		FloatingActionButton(context).apply {
			
			tag = "PROFILE"
			setImageResource(R.drawable.ic_person_24dp)
			
			onCreateContentDescription()?.also {
				contentDescription = it
			}
			
			imageTintList = Color.WHITE.toColorStateList()
			
			if (preCapLollipop) {
				compatElevation = resources.getDimension(R.dimen.lb_control_z_medium)
			} else {
				if (atLeastLollipop) {
					elevation = resources.getDimension(R.dimen.lb_control_z_medium)
				}
			}
			
			// Keeps the button at its own size instead of padding it out to Material's minimum
			// touch target.
			setEnsureMinTouchTargetSize(false)
			
			addView(
				this, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
			)
		}
	} else null
	
	private var timer: Timer? = null
	private var timerTask: TimerTask? = null
	
	private var stat: StatTracker? = null
	
	
	private fun onBirthdayClickFirst(layout: ProfileLayout, view: View) {
		layout.showBirthdayPicker()
	}
	
	private fun onBirthdayClickSecond(layout: ProfileLayout, view: View) {
		layout.showBirthdayPicker()
	}
	
	private fun onGenderClickFirst(layout: ProfileLayout, view: View) {
		layout.showGenderPicker()
	}
	
	private fun onGenderClickSecond(layout: ProfileLayout, view: View) {
		layout.showGenderPicker()
	}
	
	private fun onLocationClick(layout: ProfileLayout, view: View) {
		layout.onClickLocation()
	}
	
	// Hides the password mask while the field is being edited and restores it when left empty
	private fun onPasswordFocusChanged(text: EditText, view: View, hasFocus: Boolean) {
		if (hasFocus) {
			if (text.text.toString() == "******") {
				text.text.clear()
			}
		} else {
			if (text.text.isEmpty()) {
				text.setText("******")
			}
		}
	}
	
	private fun onCheckedChange(
		layout: ProfileLayout,
		button: CompoundButton, isChecked: Boolean
	) {
		layout.updateButton()
	}
	
	private fun onButtonClickFirst(layout: ProfileLayout, view: View) {
		layout.onClickButton(view.id)
	}
	
	private fun onButtonClickSecond(layout: ProfileLayout, view: View) {
		layout.onClickButton(view.id)
	}
	
	override fun onPageSelected(position: Int) {
		// -1 means no page is selected, so there is nothing to sync or load.
		if (position == -1) return
		tabs.getTabAt(position)?.also {
			tabs.selectTab(it, true)
		}
		
		// The first tab animates the yellow drawable's third HSV component from 0 to 1. The
		// drawable is reset to the start value before starting, so every pass begins dark.
		if (position == tabItems.indices.first) {
			val start = floatArrayOf(HSL_YELLOW[0], HSL_YELLOW[1], 0.0f)
			val end = floatArrayOf(HSL_YELLOW[0], HSL_YELLOW[1], 1.0f)
			
			RangeAnimation<Int>(getDuration(500), { animation ->
				drawableYellow.setColor(
					Color.HSVToColor(
						FloatArray(3) { index: Int ->
							animation.interpolate(start[index], end[index], animation.interpolate())
						})
				)
			}, Color.HSVToColor(drawableYellow.color.hsv().apply {
				this[2] = start[2]
			}), Color.HSVToColor(end)).apply {
				interpolator = DecelerateInterpolator()
			}.also { animation ->
				drawableYellow.color.hsv().apply {
					this[2] = start[2]
				}.also {
					drawableYellow.color = Color.HSVToColor(it)
				}
				onAnimationEnd(animation) {
					viewModel?.also { model ->
						if (animation.valueStart == animation.currentValue && !watchers.any()) {
							if (atLeastOreo) {
								val breakChronometer = Chronometer(context)
								// On Oreo and above, a count-down Chronometer is used. Its base is
								// set value.time ahead of elapsedRealtime, so it counts down to
								// that moment, and "00:%s" prefixes the shown time.
								onAnimation(breakChronometer, animation, 0.66f) {
									if (atLeastNougat) {
										breakChronometer.isCountDown = true
									}
									breakChronometer.format = "00:%s"
									
									model.tvBreak.observe(breakChronometer) { value ->
										breakChronometer.base = SystemClock.elapsedRealtime() + value.time
										breakChronometer.start()
									}
									stat = addStat(0.5F, R.drawable.ic_block_24dp, breakChronometer)
									
									// Focus is taken only when nothing inside already holds it, so
									// a focus the user placed is kept.
									if (canFocus() && focusedChild == null) {
										requestFocus()
									}
								}
							} else {
								val message = StringBuilder(String.format("HMS_FORMAT", 0)).apply {
									val days = viewModel?.tvBreak?.value ?: return@onAnimationEnd
									if (days > 0) append(" " + String.format("DAYS_FORMAT", days))
								}.toString()
								onAnimation(
									stat?.findViewById<View>(0) ?: return@onAnimationEnd, animation, 0.66f
								) {
									(it as? TextView)?.text = message
								}
							}
							return@onAnimationEnd
						}
						if (watchers.any()) ticker?.destroy()
					}
				}
				animation.start()
			}
		} else if (position > 1) {
			tabItems[position].also {
				when (it.layout) {
					R.layout.ui_right_profile_phone_code -> viewModel?.also { model ->
						StatManager.sendStatEvent(context, "\u0412\u0435\u0440\u0438\u0444\u0438\u043a\u0430\u0446\u0438\u044f \u0442\u0435\u043b\u0435\u0444\u043e\u043d\u0430")
						// With no session, the phone mode is fetched and run directly.
						Auth.currentAccount?.session?.let { second ->
							val duration = second.second + 1200000 - System.currentTimeMillis()
							if (duration > 0) {
								updatePhoneCodeTime()
								model.getPhoneCode()
							} else {
								model.getPhoneMode(GetCallback(model) {
									model.phoneMode.observe(this) {
										updatePhoneCodeTime()
									}
								})
							}
						} ?: model.getPhoneMode(GetCallback(model) {
							model.phoneMode.observe(this) {
								updatePhoneCodeTime()
							}
						})
							.run()
					}
					R.layout.ui_right_profile_birthday -> viewModel?.also { model ->
						StatManager.sendStatEvent(context, "\u0414\u0435\u043d\u044c \u0440\u043e\u0436\u0434\u0435\u043d\u043d\u044f")
						model.getUserInfo(
							GetTransition(
								ProfileModel.UserRequest.birthdate, GetCallback(model) {
									model.getAchieves {}.apply {
										addKey("section", "profile")
										addKey("category", "UserBirthdateComplete")
									}.run()
								}, false
							) {
								updatePoster()
							}
						)
					}
					R.layout.ui_right_profile_gender -> viewModel?.also { model ->
						StatManager.sendStatEvent(context, "\u0421\u0442\u0430\u0442\u044c")
						model.getUserInfo(
							GetTransition(
								ProfileModel.UserRequest.gender, GetCallback(model) {
									model.getAchieves {}.apply {
										addKey("section", "profile")
										addKey("category", "UserGenderComplete")
									}.run()
								}, false
							) {
								updatePoster()
							}
						)
					}
					R.layout.ui_right_profile_location -> viewModel?.also { model ->
						StatManager.sendStatEvent(context, "\u041c\u0456\u0441\u0442\u043e", true)
						model.getUserInfo(
							GetTransition(
								ProfileModel.UserRequest.geo, GetCallback(model) {
									model.getAchieves {}.apply {
										addKey("section", "/profile")
										addKey("category", "UserGeoComplete")
									}.run()
								}, false
							) {
								val schedule = View.VISIBLE != visibility
								if (true == home?.isSignIn) {
									updatePoster()
								} else {
									model.getUserInfo(
										GetTransition(
											ProfileModel.UserRequest.geo, GetCallback(model) {
												model.getAchieves {}.apply {
													addKey("section", "/profile")
													addKey("category", "UserGeoComplete")
												}.run()
											}, false
										) {
											updatePoster()
										}
									).run()
								}
								// The view was hidden when the request finished. Stepping the
								// pager one page back and then forward makes the page change
								// again, so this page is selected once more.
								if (schedule) {
									viewPager.post {
										viewPager.currentItem = viewPager.currentItem - 1
										viewPager.currentItem = position
									}
								}
							}
						)
					}
					R.layout.ui_right_profile_mail -> viewModel?.also { model ->
						StatManager.sendStatEvent(context, "\u0415\u043b\u0435\u043a\u0442\u0440\u043e\u043d\u043d\u0430 \u0430\u0434\u0440\u0435\u0441\u0430")
						model.getUserInfo(
							GetTransition(
								ProfileModel.UserRequest.email, GetCallback(model) {
									model.getAchieves {}.apply {
										addKey("section", "profile")
										addKey("category", "UserEmailComplete")
									}.run()
								}, false
							) {
								updatePoster()
							}
						)
					}
					R.layout.ui_right_profile_phone -> viewModel?.also { model ->
						StatManager.sendStatEvent(context, "\u0412\u0435\u0440\u0438\u0444\u0438\u043a\u0430\u0446\u0438\u044f \u0442\u0435\u043b\u0435\u0444\u043e\u043d\u0430")
						model.getUserInfo(
							GetTransition(
								ProfileModel.UserRequest.phone, GetCallback(model) {
									model.getAchieves {}.apply {
										addKey("section", "profile")
										addKey("category", "UserPhoneComplete")
									}.run()
								}, false
							) {
								updatePoster()
							}
						)
					}
					else -> Unit
				}
			}
		}
	}
	
	/**
	 * Only a double tap while the location layout has focus toggles location. Anything else is
	 * left unconsumed.
	 */
	override fun onDoubleTapEvent(e: MotionEvent): Boolean =
		focusedLayout?.id == R.id.location && viewModel?.toggleLocation() ?: false
	
	fun updatePhoneCodeTime() {
		Auth.currentAccount?.session?.also { session ->
			// the phone code stays usable for 20 minutes from the session timestamp
			val duration = session.second + 1200000 - System.currentTimeMillis()
			// Worked example: 65,000 ms left gives formatElapsedTime(65), shown as "01:05".
			if (duration > 0) {
				
				viewPager.findViewById<ProfileInputLayout?>(R.id.phoneCodeInputLayout)
					?.also {
						it.setInfo(
							resources.getString(
								R.string.profile_contacts_phone_code_left,
								DateUtils.formatElapsedTime(duration / 1000)
							)
						)
					}
				
				// refresh the countdown once a second
				if (timer == null) {
					timer = Timer("ChannelListTimer").apply {
						timerTask = object : TimerTask() {
							override fun run() {
								// TimerTask runs on the Timer's own thread, so the view update is
								// posted back to the UI thread.
								post {
									updatePhoneCodeTime()
								}
							}
						}.also {
							// A delay of 0 fires the first tick at once, then one tick every 1000
							// ms.
							schedule(it, 0, 1000)
						}
					}
				}
				
			} else {
				// Once expired, the timer stops, the session is cleared and phoneMode drops to 0.
				// The next visit to the code tab then takes the phone-mode path.
				stopTimer()
				Auth.currentAccount?.session = null
				
				viewModel.phoneMode.value = 0L
				
			}
		}
	}
	
	/**
	 * Keyed on timerTask. The timer!! below relies on timer and timerTask always being set
	 * together. Both are nulled so a later updatePhoneCodeTime starts a fresh timer.
	 */
	private fun stopTimer() {
		timerTask?.also {
			it.cancel()
			timer!!.also {
				it.cancel()
				it.purge()
			}
			timer = null
			timerTask = null
		}
	}
	
	/**
	 * The tab is identified by comparing its title text with string resources. Changing those
	 * strings or the tab titles changes which branch runs.
	 */
	private fun onClickButton(@IdRes id: Int) {
		when (id) {
			R.id.ok -> tabs.getTabAt(viewPager.currentItem)?.text.also {
				if (it == resources.getText(R.string.profile_mail)) {
					viewModel?.also { model ->
						model?.modifyMail(onApply(model, this@ProfileLayout, it) {
							model.checkZaltatoProfile()
						})
					}
				} else if (it == resources.getText(R.string.profile_phone)) {
					viewModel?.let {
						it.subResultDelegate.value = it.modifyPhone()
						it.updateZaltatoUser()
					}
				}
			}
			R.id.send -> tabs.getTabAt(viewPager.currentItem)?.text.also {
				when (it) {
					resources.getText(R.string.profile_mail) -> viewModel?.also { model ->
						model.authorize {}.join(GetCallback(model) {
							model.authorizeZaltato = it.isValidUser
							if (it.isValidUser) {
								model.getUserInfo(GetCallback(model) {
									model.resendMail(onApply(model, this@ProfileLayout, it) {
										model.checkZaltatoProfile()
									})
								})
							} else {
								home?.also { layout -> layout.showNotAuthorize(model) }
							}
						}, "profile").run()
					}
					resources.getText(R.string.profile_phone) -> {
						Snackbar.make(
							this, "\u0414\u043e\u043f\u043e\u043c\u043e\u0433\u043e \u043d\u0435 \u043f\u0440\u0435\u0434\u0443\u0441\u043c\u043e\u0442\u0440\u0435\u043d\u043e.", Snackbar.LENGTH_LONG
						).show()
					}
				}
			}
			// delete mail
			R.id.delete -> tabs.getTabAt(viewPager.currentItem)?.text.also {
				when (it) {
					resources.getText(R.string.profile_mail) -> viewModel?.also { model ->
						model.authorize {}.join(GetCallback(model) {
							model.authorizeZaltato = it.isValidUser
							if (it.isValidUser) {
								model.getUserInfo(GetCallback(model) {
									model.deleteMail(onApply(model, this@ProfileLayout, it) {
										model.checkZaltatoProfile()
									})
								})
							} else {
								home?.also { layout -> layout.showNotAuthorize(model) }
							}
						}, "profile").run()
					}
				}
			}
			else -> Unit
		}
	}
	
	/**
	 * Reports whether the tab at index counts as complete, which decides its tint. Tabs not listed
	 * are never complete.
	 */
	private fun getState(index: Int): Boolean {
		return when (tabItems[index].layout) {
			R.layout.ui_right_profile_birthday -> {
				viewModel?.getAchieve("UserBirthdateComplete") != null
			}
			R.layout.ui_right_profile_gender -> {
				viewModel?.getAchieve("UserGenderComplete") != null
			}
			R.layout.ui_right_profile_facebook -> {
				viewModel?.facebook?.value != null
			}
			R.layout.ui_right_profile_google -> {
				viewModel?.google?.value != null
			}
			R.layout.ui_right_profile_zaltato -> {
				viewModel?.zaltato?.value == 1
			}
			R.layout.ui_right_profile_location -> {
				viewModel?.getAchieve("UserGeoComplete") != null
			}
			// A Boolean verify value wins. Otherwise the email achievement decides.
			R.layout.ui_right_profile_mail -> (viewModel?.verify?.value as? Boolean)
				?: (viewModel?.getAchieve("UserEmailComplete") != null)
			R.layout.ui_right_profile_phone -> {
				viewModel?.getAchieve("UserPhoneComplete") != null
			}
			R.layout.ui_right_profile_password -> {
				viewModel?.password?.value == true
			}
			else -> false
		}
	}
	
	private fun updatePoster() {
		// This returns when tabs are empty or not yet set up, since currentItem would be out of
		// range.
		if (viewPager.currentItem !in tabItems.indices) return
		
		when (tabItems[viewPager.currentItem].layout) {
			R.layout.ui_right_profile_password -> {
				(poster as PosterView).setPoster(
					if (viewModel.password.value == true) {
						LogoPoster(context, R.drawable.ic_rc_ualogo, "", false)
					} else {
						LogoPoster(context, R.drawable.ic_rc_ualogo_, "", true)
					}
				)
			}
			R.layout.ui_right_profile_name -> {
				(poster as PosterView).setPoster(AvatarPoster(context,
					(viewModel.avatar.value as Bitmap?))
				)
			}
			R.layout.ui_right_profile_facebook -> {
				if (viewModel.facebook.value == null) {
					(poster as PosterView).setPoster(
						LogoPoster(
							context, R.drawable.facebook, "", true
						)
					)
				} else {
					(poster as PosterView).setPoster(NamePoster(context,
						(viewModel.facebook.value!! as ProfileModel.LinkAccount).img)
					)
				}
			}
			R.layout.ui_right_profile_google -> {
				if (viewModel.google.value == null) {
					(poster as PosterView).setPoster(
						LogoPoster(
							context, R.drawable.google_logo_color, "", false
						)
					)
				} else {
					(poster as PosterView).setPoster(NamePoster(context,
						(viewModel.google.value!! as ProfileModel.LinkAccount).img)
					)
				}
			}
			R.layout.ui_right_profile_zaltato -> {
				(poster as PosterView).setPoster(LogoPoster(
					context, R.drawable.ic_lanetua, viewModel.login.value!!, true)
				)
			}
			else -> {
				when (tabItems[viewPager.currentItem].layout) {
					R.layout.ui_right_profile_birthday -> {
						viewModel.achieves.find { it.code == "UserBirthdateComplete" }
					}
					R.layout.ui_right_profile_gender -> {
						viewModel.achieves.find { it.code == "UserGenderComplete" }
					}
					R.layout.ui_right_profile_location -> {
						viewModel.achieves.find { it.code == "UserGeoComplete" }
					}
					R.layout.ui_right_profile_mail -> {
						viewModel.achieves.find { it.code == "UserEmailComplete" }
					}
					R.layout.ui_right_profile_phone -> {
						viewModel.achieves.find { it.code == "UserPhoneComplete" }
					}
					else -> {
						// Other tabs show the achievement with the lowest sequence, leaving out
						// the email and phone ones. Nothing is shown if none remain.
						viewModel.achieves.run {
							filterNot { 
								it.code == "UserEmailComplete" || it.code == "UserPhoneComplete"
							}.minWithOrNull(compareBy { it.sequence })
						}
					}
				}?.also {
					(poster as PosterView).setAchieve(
						PosterView.Achievement(
							it.category,
							it.code,
							it.reached,
							it.title,
							it.description,
							it.reward.money,
							it.reward.bonus
						)
					)
				}
			}
		}
	}
	
	/**
	 * Complete tabs use colorMain, at full strength when selected and at 70% alpha otherwise.
	 * Incomplete tabs use themeAccent when selected and colorAccent otherwise.
	 */
	private fun updateTint(index: Int, tab: TabLayout.Tab, selected: Boolean) {
		tab.icon?.also { icon ->
			val checked = getState(index)
			if (checked) {
				(if (selected) {
					TypedValue()
						.also {
							context.theme.resolveAttribute(R.attr.colorMain, it, true)
						}.data
				} else {
					TypedValue()
						.also {
							context.theme.resolveAttribute(
								R.attr.colorMain, it, true
							)
						}.data.let { color ->
							// colorMain at 70% opacity
							Color.argb(
								(Color.alpha(color) * 0.7f).toInt(),
								Color.red(color),
								Color.green(color),
								Color.blue(color)
							)
						}
				})?.also {
					icon.setTint(it)
				} ?: icon.setTintList(null)
			} else {
				TypedValue().also {
					context.theme.resolveAttribute(
						if (selected) R.attr.themeAccent else R.attr.colorAccent, it, true
					)
				}.data?.also {
					icon.setTint(it)
				} ?: icon.setTintList(null)
				
			}
		}
	}
	
	/**
	 * D-pad routing between the poster, the floating buttons (told apart by tag) and the tab
	 * strip. A null result means focus stays where it is.
	 */
	override fun focusSearch(focused: View, direction: Int): View? {
		when {
			focused == poster -> when (direction) {
				View.FOCUS_LEFT -> return if (fab.isFocusable) fab else null
				View.FOCUS_UP -> stat?.also { return it }
			}
			focused is FloatingActionButton -> when {
				focused.tag == "PROFILE" -> when (direction) {
					View.FOCUS_UP -> return if (fab.isFocusable) fab else null
					View.FOCUS_RIGHT -> return if (poster.isFocusable) poster else null
					View.FOCUS_DOWN -> {
						return tabs.getTabAt(viewPager.currentItem)?.view
					}
				}
				focused.tag == "REMOVE" -> when (direction) {
					View.FOCUS_UP -> return if (fab.isFocusable) fab else null
					View.FOCUS_RIGHT -> return if (poster.isFocusable) poster else null
					View.FOCUS_DOWN -> {
						return tabs.getTabAt(viewPager.currentItem)?.view
					}
				}
				focused.tag == "EXIT" -> when (direction) {
					View.FOCUS_UP, View.FOCUS_RIGHT -> return if (poster.isFocusable) poster else null
					View.FOCUS_DOWN -> {
						// From EXIT, down goes to the debug profile button when it exists. This
						// returns null when that button isn't focusable, and the tab strip is used
						// only when the button is absent.
						fabAccountProfile?.also { return if (it.isFocusable) it else null }
						return tabs.getTabAt(viewPager.currentItem)?.view
					}
				}
			}
		}
		// focus entering the tab strip always lands on the selected tab
		return when (val view = super.focusSearch(focused, direction)) {
			is TabLayout.TabView -> {
				tabs.getTabAt(tabs.selectedTabPosition)?.view.takeIf {
					it?.isFocusable == true
				}
			}
			else -> view
		}
	}
	
	override fun getControl(): View? {
		// Pager pages are looked up by a tag equal to their position. The result is the first
		// ProfileInputLayout directly inside that page.
		return viewPager.findViewWithTag<View>(viewPager.currentItem)?.let { container ->
			container as? ViewGroup
		}?.children?.find { it is ProfileInputLayout
		}
	}

	
}
