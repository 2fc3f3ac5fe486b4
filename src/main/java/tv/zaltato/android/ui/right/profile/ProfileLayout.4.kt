package tv.zaltato.android.ui.right.profile

import android.Manifest
import android.content.pm.PackageManager
import android.util.Patterns
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Toast

import androidx.annotation.Keep
import androidx.core.content.ContextCompat.checkSelfPermission
import androidx.core.content.ContextCompat.getDrawable
import androidx.viewpager.widget.ViewPager

import java.text.SimpleDateFormat
import java.util.Locale

import LocationHelper

import me.BaseFormLayout

import tv.zaltato.android.R

import uc.AppConfig

@Keep
class ProfileLayout : BaseFormLayout<ProfileModel>() {

    companion object

    data class TabItem(val icon: Int, val layout: Int, val text: Int = -1)

    internal lateinit var viewPager: ViewPager
    private lateinit var tabItems: Array<TabItem>

    private fun updateButton () {
        val count = tabItems.size
        // currentItem is checked against tabItems, so an out-of-range page leaves the button
        // untouched.
        if (viewPager.currentItem in 0 until count) {
            // While a phone code is pending (phoneMode above 0, with null read as 0), the button
            // confirms the code instead of saving.
            if (tabItems[viewPager.currentItem].layout == R.layout.ui_right_profile_phone &&
                (viewModel.phoneMode.result() ?: 0L) > 0) {

                val text = resources.getString(R.string.profile_contacts_phone_code_button)
                // The labels are compared first so the fade only restarts when the label actually
                // changes. Icon and text are swapped while the button is invisible.
                if (formButton.text != text) {
                    formButton.animate().alpha(0F).setDuration(50).withEndAction {
                        formButton.icon = getDrawable(context, R.drawable.check_decagram)
                        formButton.text = text
                        formButton.animate().alpha(1F).setDuration(100).start()
                    }.start()
                }
            } else {
                val text = resources.getString(R.string.profile_button)
                if (formButton.text != text) {
                    formButton.animate().alpha(0F).setDuration(50).withEndAction {
                        formButton.icon = getDrawable(context, R.drawable.ic_save)
                        formButton.text = text
                        formButton.animate().alpha(1F).setDuration(150).start()
                    }.start()
                }
            }

            formButton.isEnabled = when (tabItems[viewPager.currentItem].layout) {
                R.layout.ui_right_profile_name -> {
                    val name = viewPager.findViewById<EditText>(R.id.name).text.toString()
                    val surname = viewPager.findViewById<EditText>(R.id.surname).text.toString()
                    // Both names are required, and at least one must differ from the stored value.
                    name.isNotEmpty() && surname.isNotEmpty() && (name != viewModel.firstName.result() || surname != viewModel.lastName.result())
                }
                R.layout.ui_right_profile_phone -> {
                    if(viewModel.phoneMode.result() == 0L) {
                        val text = viewPager.findViewById<EditText>(R.id.phone)?.text ?.let {
                            val digits = it.toMutableList()
                            digits.removeAll { !it.isDigit() }
                            digits.joinToString("")
                        } ?: ""
                        // Formatting is stripped before the check, so "+38 (050) 123-45-67"
                        // becomes "380501234567", which is 12 digits. Saving is allowed only for
                        // exactly 12 digits that differ from the stored phone.
                        text != viewModel.phone.result() && text.length == 12
                    } else {
                        var text = viewPager.findViewById<EditText>(R.id.phoneCode)?.text?.toString() ?: ""
                        // In code mode, any non-empty code enables the button.
                        text.isNotEmpty()
                    }
                }
                R.layout.ui_right_profile_mail -> {
                    val text = viewPager.findViewById<EditText>(R.id.mail)?.text.toString()
                    text != viewModel.email.result() && Patterns.EMAIL_ADDRESS.matcher(text).matches()
                }
                R.layout.ui_right_profile_password -> {
                    val text = viewPager.findViewById<EditText>(R.id.password).text.toString()
                    // The six-asterisk text counts as unchanged.
                    text.isNotEmpty() && text != "******"
                }
                R.layout.ui_right_profile_zaltato -> {
                    val val1 = viewPager.findViewById<CheckBox>(R.id.ip).isChecked
                    val val2 = viewModel.ipEnter.result()
                    val1  != val2
                }
                R.layout.ui_right_profile_birthday -> {
                    val text = viewPager.findViewById<EditText>(R.id.birthday).text.toString()
                    if (text.isNotEmpty()) {
                        // Dates are parsed only in the supported languages, falling back to Ukrainian
                        val language = when (AppConfig.language ?: Locale.getDefault().language) {
                            "en" -> "en"
                            "ru" -> "ru"
                            else -> "uk"
                        }
                        val locale = Locale(language)
                        val result = SimpleDateFormat("dd MMM yyyy", locale).parse(text)
                        // The parsed date is compared in epoch milliseconds with the stored
                        // birthday. An empty field never enables saving.
                        result?.time != viewModel.birthday.result()
                    } else false
                }
                R.layout.ui_right_profile_gender -> {
                    val gender = resources.getString(R.string.gender_m)
                    // Anything other than the localized male label maps to 1, and the male label
                    // maps to 0, matching how gender is stored.
                    val text = if (gender != viewPager.findViewById<EditText>(R.id.gender).text.toString()) 1 else 0
                    val gen = viewModel.gender.result()
                    // If no gender is stored, any choice counts as a change.
                    val eq = gen != null && text == gen
                    !eq
                }
                R.layout.ui_right_profile_location -> {
                    val text = viewPager.findViewById<EditText>(R.id.location).text.toString()
                    text.isNotEmpty() && text != viewModel.location.result()
                }
                else -> false
            }
        }
    }

    private fun updateLocation() {
        // Either fine or coarse permission is enough. Without both, nothing happens.
        if (checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
            checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

            try {
                LocationHelper.fetchLocations(context) {
                    // Only a single result is applied. Any other count is reported in a toast.
                    if(it.size == 1) {
                        setLocation(it[0])
                    } else {
                        Toast.makeText(context, "location more 1 -> ${it.size}", Toast.LENGTH_LONG).show()
                    }
                }
            } catch (e: Exception) {
                Toast.makeText(context, "Error get location: ${e.message}", Toast.LENGTH_SHORT).show()
            }
        }
    }
}
