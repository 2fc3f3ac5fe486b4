package tv.zaltato.android.ui.right.profile

import android.text.InputType
import android.util.Patterns
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView

import androidx.annotation.DrawableRes
import androidx.annotation.Keep
import androidx.annotation.LayoutRes
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.core.widget.doOnTextChanged
import androidx.viewpager.widget.ViewPager

import java.lang.ref.WeakReference
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.UUID
import kotlin.math.roundToInt

import me.BaseFormLayout

import tv.zaltato.android.R
import tv.zaltato.android.internal.Auth

import uc.AppConfig

@Keep
class ProfileLayout : BaseFormLayout<ProfileModel>() {

    data class TabItem(
        @DrawableRes val icon: Int,
        @LayoutRes val layout: Int,
        @StringRes val text: Int = -1
    )

    private lateinit var tabItems: Array<TabItem>
    lateinit var viewPager: ViewPager

    companion object

    private fun updateButton() {
        // On the last page the button is enabled only when the data has changed; on any other page
        // it stays enabled. With no adapter the comparison is false, so the button is enabled.
        val result = if (viewPager.currentItem == viewPager.adapter?.count?.minus(1)) {
            viewModel.isDataChanged
        } else {
            true
        }
        button.enableWithTag(result)
    }

    /**
     * position must be a valid index into tabItems. The page is chosen by its layout id, not by
     * its index.
     */
    private fun updatePage(position: Int) {
        val pageId = tabItems[position].layout
        when (pageId) {
            R.layout.ui_right_profile_name -> {
                viewPager.findViewById<EditText>(R.id.name).apply {
                    setText(viewModel.firstName.value)
                    doOnTextChanged { _, _, _, _ ->
                        updateButton()
                    }
                }
                viewPager.findViewById<EditText>(R.id.surname).apply {
                    setText(viewModel.lastName.value)
                    doOnTextChanged { _, _, _, _ ->
                        updateButton()
                    }
                }
            }
            R.layout.ui_right_profile_gender -> {
                viewPager.findViewById<EditText>(R.id.gender).apply {
                    // Only 0 is shown as male. Any other value, null included, is shown as female.
                    setText(if (viewModel.gender.value == 0) R.string.gender_m else R.string.gender_f)
                    setOnClickListener { view ->
                        ValueAlertBottomSheet
                            .create("profileGender", view)
                            .selectItem(
                                arrayOf("male" to R.string.gender_m, "female" to R.string.gender_f),
                                viewModel.gender.value
                            )
                            .setTitle(R.string.profile_gender_title)
                            .show(fragment.childFragmentManager, "profileGender")
                    }
                }
                viewPager.findViewById<ProfileInputLayout>(R.id.genderLayout)
                    .setOnClickListener {
                        // A tap anywhere on the row opens the same gender sheet as tapping the
                        // field.
                        viewPager.findViewById<EditText>(R.id.gender)?.performClick()
                    }
            }
            R.layout.ui_right_profile_facebook -> {
                viewPager.findViewById<Button>(R.id.fb).apply {
                    // The button shows the bound account's name, or the bind label when nothing is
                    // bound.
                    val name = viewModel.facebook.value?.name
                        ?: context.getString(R.string.profile_binding_bind)
                    text = name
                    setOnClickListener {
                        fragment.findParentListener<OnProfileActionListener>()
                            ?.onActionClick(
                                UUID.randomUUID().toString(),
                                it,
                                viewPager.currentItem
                            )
                    }
                }
            }
            R.layout.ui_right_profile_google -> {
                viewPager.findViewById<Button>(R.id.google).apply {
                    val name = viewModel.google.value?.name
                        ?: context.getString(R.string.profile_binding_bind)
                    text = name
                    setOnClickListener {
                        fragment.findParentListener<OnProfileActionListener>()
                            ?.onActionClick(
                                UUID.randomUUID().toString(),
                                it,
                                viewPager.currentItem
                            )
                    }
                }
            }
            R.layout.ui_right_profile_zaltato -> {
                viewPager.findViewById<CheckBox>(R.id.ip).apply {
                    if (isChecked != viewModel.ipEnter.value) {
                        // ipEnter must be non-null here. The value is assigned only when it
                        // differs from the current check state.
                        this.isChecked = viewModel.ipEnter.value!!
                    }
                    // Each toggle reports a fresh random id together with the current page index.
                    setOnCheckedChangeListener { _, isChecked ->
                        fragment.findParentListener<OnProfileActionListener>()?.onIpChecked(
                            UUID.randomUUID().toString(),
                            isChecked,
                            viewPager.currentItem
                        )
                    }
                }
            }
            R.layout.ui_right_profile_location -> {
                viewPager.findViewById<EditText>(R.id.location).apply {
                    setText(viewModel.location.value)
                    doOnTextChanged { _, _, _, _ ->
                        updateButton()
                    }
                }
                viewPager.findViewById<ProfileInputLayout>(R.id.locationLayout).run {
                    setEndButtonListener {
                        fragment.findParentListener<OnProfileActionListener>()?.onEndIconClick(
                            UUID.randomUUID().toString(),
                            it,
                            viewPager.currentItem
                        )
                    }
                }
            }
            R.layout.ui_right_profile_mail -> {
                val outMailLayout = viewPager.findViewById<ProfileInputLayout>(R.id.mailLayout)
                viewPager.findViewById<EditText>(R.id.mail).apply {
					doOnTextChanged { text, _, _, _ ->
						if (text?.toString() == viewModel.email.value) {
							// If the text matches the stored address and both are empty, the icon
							// is dimmed. A matching non-empty address shows the verified icon.
							if (text == null || text.isEmpty()) {
								outMailLayout.setEndIconDrawable(
									ContextCompat.getDrawable(
										context,
										R.drawable.checkbox_marked_circle_outline
									)!!
										.mutate()
										.apply {
											// 0.3 × 255 = 76.5, which rounds to an alpha of 77.
											alpha = (0.3f * 255).roundToInt()
										}
								)
							} else {
								outMailLayout.setEndIconDrawable(R.drawable.ic_verified)
							}
						} else {
							// mutate() gives this view its own drawable state, so changing the
							// alpha does not dim other users of the same resource.
							val icon =
                                ContextCompat.getDrawable(
                                    context,
                                    R.drawable.checkbox_marked_circle_outline
                                )!!
                                    .mutate()
							// Dim the icon until the text is a valid e-mail address
							if (!Patterns.EMAIL_ADDRESS.matcher(text!!)
									.matches()
							) icon.alpha = (0.3f * 255).roundToInt()
							outMailLayout.setEndIconDrawable(icon)
						}
						updateButton()
					}
					// This runs after the listener above is attached, so the stored address sets
					// the end icon and button state straight away.
					setText(viewModel.email.value)
                }
            }
            R.layout.ui_right_profile_phone -> {
                val outPhoneLayout =
                    viewPager.findViewById<ProfileInputLayout>(R.id.phoneLayout)
                val phoneMode = viewModel.phoneMode.value
                // A null or non-zero mode shows the code entry row and hides the phone field. Only
                // 0 shows the phone field.
                if (phoneMode == null || phoneMode != 0L) {
					viewPager.findViewById<TextView>(R.id.phoneCodeText).text =
                        resources.getString(
                            R.string.profile_contacts_phone_code_text,
                            viewModel.phoneMode.value ?: "---"
                        )
                    outPhoneLayout.isVisible = false
                    viewPager.findViewById<ViewGroup>(R.id.phoneCodeLayout)
                        ?.isVisible = true
                } else {
					outPhoneLayout.isVisible = true
					viewPager.findViewById<ViewGroup>(R.id.phoneCodeLayout)
						?.isVisible = false
                }
                viewPager.findViewById<Button>(R.id.phoneCodeCancel).run {
                    setOnClickListener {
                        // Setting the mode to 0 returns the page to phone entry and clears the
                        // account's phone setting.
                        viewModel.phoneMode.value = 0L
                        Auth.currentAccount?.updatePhoneSetting(null)
                    }
                }
                viewPager.findViewById<EditText>(R.id.phoneCode).run {
					doOnTextChanged { _, _, _, _ ->
						viewModel.phoneError.value = null
						updateButton()
					}
                }
                val phone = viewPager.findViewById<EditText>(R.id.phone)
                val weakPhone = WeakReference(phone)
                phone.addTextChangedListener(PhoneTextWatcher(weakPhone))
                phone.doOnTextChanged { text, _, _, _ ->
                    viewModel.phoneError.value = ""
                    // Digits only, formatting characters stripped
                    val actualPhone =
                        text?.toMutableList()
                            ?.apply { removeAll { !it.isDigit() } }
                            ?.joinToString(separator = "") ?: ""
                    if (actualPhone == viewModel.phone.value) {
                        // If the digits match the stored phone and both are empty, the icon is
                        // dimmed. A matching non-empty number shows the verified icon.
                        if (actualPhone.isEmpty()) {
							val drawable = ContextCompat.getDrawable(
								phone.context,
								R.drawable.checkbox_marked_circle_outline
							)!!.mutate()
								.apply { alpha = (0.3f * 255).roundToInt() }
                            outPhoneLayout.setEndIconDrawable(drawable)
                        } else {
                            outPhoneLayout.setEndIconDrawable(R.drawable.ic_verified)
                        }
                    } else {
                        val drawable = ContextCompat.getDrawable(
                            phone.context,
                            R.drawable.checkbox_marked_circle_outline
                        )!!.mutate()
                        // The count is of digits only. For example, "+38 (050) 123-45-67" gives
                        // "380501234567", which is 12 digits, so the icon is shown at full
                        // opacity.
                        if (actualPhone.length < 12) drawable.alpha =
                            (0.3f * 255).roundToInt()
                        outPhoneLayout.setEndIconDrawable(drawable)
                    }
                    updateButton()
                }
                // This runs after both text listeners are attached, so the stored number sets the
                // icon and button state immediately.
                phone.setText(viewModel.phone.value)
            }
            R.layout.ui_right_profile_birthday -> {
                viewPager.findViewById<EditText>(R.id.birthday).run {
                    // A missing birthday leaves the field empty.
                    setText(viewModel.birthday.value?.let {
                        SimpleDateFormat(
                            "dd MMM yyyy",
                            // English and Russian as is, any other language falls back to Ukrainian
                            Locale(
                                when (AppConfig.language ?: Locale.getDefault().language) {
                                    "en" -> "en"
                                    "ru" -> "ru"
                                    else -> "uk"
                                }
                            )
                        ).format(it)
                    } ?: "")
                    setOnClickListener { view ->
						val clazz = fragment::class.java
						// getDeclaredMethod only searches the fragment's own class. If that class
						// does not declare "selectDate", this throws, and the result must be a
						// BirthdayFormLayout.
						val bfl = clazz
							.getDeclaredMethod("selectDate")
							.apply {
								// This lets the call reach "selectDate" even when it is not
								// public.
								isAccessible = true
							}
                            .invoke(fragment) as BirthdayFormLayout<*>
                        bfl.showPicker(view as EditText)
                        updateButton()
                    }
                }
                viewPager.findViewById<ProfileInputLayout>(R.id.birthdayLayout).run {
                    setOnClickListener {
                        // A tap on the row opens the same date picker as tapping the field.
                        viewPager.findViewById<EditText>(R.id.birthday)?.performClick()
                    }
                }
            }
            R.layout.ui_right_profile_password -> {
                viewPager.findViewById<ProfileInputLayout>(R.id.passwordLayout).setHint(
					resources.getString(
                        if (viewModel.password.value!!) R.string.profile_zaltato_pasword
                        else R.string.profile_zaltato_pasword_new
                    )
				)
                val password = viewPager.findViewById<EditText>(R.id.password)

                // For an existing password, focusing the empty field switches it to numeric input.
                if (viewModel.password.value!!) {
                    viewPager.findViewById<ProfileInputLayout>(R.id.passwordLayout)
                        .onFocusChangeListener = View.OnFocusChangeListener { _, b ->
                        if (b && password.text.toString()
                                .isEmpty()
                        ) password.inputType = InputType.TYPE_CLASS_NUMBER
                    }
                }
                if (password != null) {
                    // An existing password is shown as a placeholder
                    if (viewModel.password.value!! && password.text.toString().isEmpty()) {
                        // The placeholder is written only when the field is empty, so typed text
                        // is never overwritten.
                        password.setText("******")
                    }
                    password.doOnTextChanged { _, _, _, _ ->
                        updateButton()
                    }
                }
            }
        }
    }
}
