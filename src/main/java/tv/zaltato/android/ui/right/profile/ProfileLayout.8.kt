package tv.zaltato.android.ui.right.profile

import android.content.Context
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Toast
import androidx.annotation.Keep
import androidx.viewpager.widget.ViewPager
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import me.BaseFormLayout
import org.json.JSONObject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import tv.zaltato.android.App
import tv.zaltato.android.R
import tv.zaltato.android.internal.Auth
import uc.AppConfig

@Keep
class ProfileLayout private constructor (context: Context) : BaseFormLayout<ProfileModel>(context) {
    data class TabItem(val icon : Int, val layout : Int, val text : Int = -1)

    companion object

    lateinit var viewPager: ViewPager
    private lateinit var tabItems: Array<TabItem>

    override fun onButtonClick() {
        // An activated button ignores clicks.
        if (formButton.isActivated) return

        // Views are read and updated on the scope's dispatcher. Only reading the response moves to
        // IO.
        scope.launch {
            // The button stays disabled for the whole request so a second click cannot start
            // another one.
            formButton.isEnabled = false

            val r = Auth.createRequest()
            // Elvis binds tighter than ==, so the whole fallback chain is compared. Only "en" and
            // "ru" are kept and any other language becomes "uk". This locale must match the one
            // the month names in the birthday field are written in.
            val l = if(AppConfig.language ?: Locale.getDefault().language ?: "uk"  == "en") "en" else if(AppConfig.language ?: Locale.getDefault().language ?: "uk"  == "ru") "ru" else "uk"

            // The tab under the pager's current item decides which form is submitted.
            when(tabItems[viewPager.currentItem].layout) {
                R.layout.ui_right_profile_name -> {
                    val n = viewPager.findViewById<EditText>(R.id.name).text.toString()
                    val s = viewPager.findViewById<EditText>(R.id.surname).text.toString()
                    // The middle name is not edited on this tab. It is resent from the view model
                    // and must not be null.
                    val m = viewModel.middleName.value!!

                    // The server expects surname first, then name, then middle name.
                    r.call("myProfileManager", "changeMyRealName", arrayOf(s, n, m))

                    val d = withContext(Dispatchers.IO) {
                        // The throwing handler ends the coroutine, so updateButton() and onSave
                        // below are skipped for this error path.
                        r.response.getSafeString().parseResponse<BooleanDuo, BaseResponse> {
                            throw RuntimeException("ERROR: " + it.errorInfo[3])
                        }
                    }

                    // The view model changes only when both the outer and the per-item result
                    // succeed. Either failure only shows a toast.
                    if(d.a) {
                        if(d.b[0].b) {
                            viewModel.firstName.value = n
                            viewModel.lastName.value = s
                        } else {
                            Toast.makeText(context, "Error save Name: " + d.b[0].a, Toast.LENGTH_LONG).show()
                        }
                    } else {
                        Toast.makeText(context, "Error save Name: " + d.c, Toast.LENGTH_LONG).show()
                    }
                }
                R.layout.ui_right_profile_gender -> {
                    // Only the exact gender_m string gives 0. Any other text, including an empty
                    // field, gives 1.
                    val value = if (!resources.getString(R.string.gender_m).equals(viewPager.findViewById<EditText>(R.id.gender).text.toString())) 1 else 0
                    r.call("myProfileManager", "setMyGenderCode1", arrayOf(value))

                    val d = withContext(Dispatchers.IO) {
                        r.response.getSafeString().parseResponse<BooleanDuo, BaseResponse> {
                            throw RuntimeException("ERROR: " + it.errorInfo[3])
                        }
                    }

                    if(d.a) {
                        if (d.b[0].b) {
                            viewModel.gender.value = value
                        } else {
                            Toast.makeText(context, "Error: ${d.b[0]}", Toast.LENGTH_LONG).show()
                        }
                    } else {
                        Toast.makeText(context, "Error save: ${d.c}", Toast.LENGTH_LONG).show()
                    }
                }
                R.layout.ui_right_profile_birthday -> {
                    val time = viewPager.findViewById<EditText>(R.id.birthday)
                    val df = SimpleDateFormat("dd MMM yyyy", Locale(l))
                    // parse() throws ParseException when the text does not start with a date in
                    // this pattern and locale.
                    val date = df.parse(time.text.toString())!!
                    val calendar = Calendar.getInstance()
                    calendar.timeInMillis = date.time

                    val obj = JSONObject().apply {
                        put("year", calendar.get(Calendar.YEAR))
                        // Calendar.MONTH is zero-based. For "05 Mar 1990" the request gets month
                        // 3, day 5.
                        put("month", calendar.get(Calendar.MONTH) + 1)
                        put("day", calendar.get(Calendar.DAY_OF_MONTH))
                    }

                    r.call("myProfileManager", "setMyBirthday", arrayOf(obj))

                    val d = withContext(Dispatchers.IO) {
                        r.response.getSafeString().parseResponse<BooleanDuo, BaseResponse> {
                            throw RuntimeException("ERROR: " + it.errorInfo[3])
                        }
                    }

                    if(d.a) {
                        if(d.b[0].b) {
                            viewModel.birthday.value = date.time
                        } else {
                            Toast.makeText(context, "Error Birthday: " + d.b[0], Toast.LENGTH_LONG).show()
                        }
                    } else {
                        Toast.makeText(context, "Error save Birthday: " + d.c, Toast.LENGTH_LONG).show()
                    }
                }
                R.layout.ui_right_profile_mail -> {
                    val email = viewPager.findViewById<EditText>(R.id.mail).text.toString()

                    r.call("verificationService", "sendEmailConfirmationRequest", arrayOf(email))

                    val m = withContext(Dispatchers.IO) {
                        r.response.getSafeString().parseResponse<BooleanDuo, BaseResponse> {
                            throw RuntimeException("ERROR: " + it.errorInfo[3])
                        }
                    }

                    if(m.a) {
                        if(m.b[0].b) {
                            viewModel.email.value = email
                            Toast.makeText(context, R.string.profile_contacts_mail_confirmation, Toast.LENGTH_LONG).show()
                        } else {
                            Toast.makeText(context, "Error e-Mail: " + m.b[0], Toast.LENGTH_LONG).show()
                        }
                    } else {
                        Toast.makeText(context, "Error save Email: " + m.c, Toast.LENGTH_LONG).show()
                    }
                }
                R.layout.ui_right_profile_phone -> {
                    // phoneMode 0 means no code has been sent yet. Otherwise it holds the number
                    // waiting for confirmation; it is set below after the SMS and reset to 0 once
                    // confirmed.
                    if(viewModel.phoneMode.value == 0L) {
                        // Keeps digits only, e.g. "+38 (050) 123-45-67" becomes "380501234567".
                        // The result is "" when the field has no digits.
                        val phone = viewPager.findViewById<EditText>(R.id.phone).text?.filter { it.isDigit() }?.toString() ?: ""

                        r.call("phoneManager", "isPhoneNumberAvailable", arrayOf(phone))

                        val m = withContext(Dispatchers.IO) {
                            r.response.getSafeString().parseResponse<StringDuo, BaseResponse> {
                                throw RuntimeException("ERROR: " + it.errorInfo[3])
                            }
                        }

                        if(m.a) {
                            // Availability arrives as a string and is compared to "true"
                            // literally.
                            if(m.b[0].a == "true") {
                                // The SMS language differs from the one above: "ru" stays, and
                                // everything else, "en" included, is sent as "ua".
                                val lang =  when (AppConfig.language ?: Locale.getDefault().language ?: "uk") {
                                    "ru" -> "ru"
                                    else -> "ua"
                                }

                                val data = withContext(Dispatchers.IO) {
                                    SendSmsCodeCoroutine(phone, lang).invoke()
                                }

                                if(data.a) {
                                    // These calls throw when there is no current account.
                                    Auth.setUserData(Auth.currentAccount!!, "phone_code_phone", phone)
                                    Auth.setUserData(Auth.currentAccount!!, "phone_code_time", System.currentTimeMillis().toString())
                                    // toLong() throws NumberFormatException on an empty string, so
                                    // phone must hold at least one digit here.
                                    viewModel.phoneMode.value = phone.toLong()
                                } else {
                                    Toast.makeText(context, "Error Send SMS: " + data.c, Toast.LENGTH_LONG).show()
                                }
                            } else {
                                viewModel.phoneError.value = resources.getString(R.string.profile_contacts_phone_exists)
                            }
                        } else {
                            Toast.makeText(context, "Error Check Phone: " + m.c, Toast.LENGTH_LONG).show()
                        }

                    } else {
                        val code = viewPager.findViewById<EditText>(R.id.phoneCode).text.toString()
                        val mode = viewModel.phoneMode.value!!.toString()

                        r.call("phoneManager", "confirmPhoneNumberChange", arrayOf(mode, code))

                        val m = withContext(Dispatchers.IO) {
                            r.response.getSafeString().parseResponse<BooleanResponse, BaseResponse> {
                                throw RuntimeException("ERROR: " + it.errorInfo[3])
                            }
                        }

                        if(m.a) {
                            App.E.d("profile", "phone", "confirm")
                            viewModel.phone.value = mode
                            viewModel.phoneMode.value = 0L

                            Auth.currentAccount?.refresh(null)
                        } else if(m.c.contains("3324")) {
                            viewModel.phoneError.value = resources.getString(R.string.profile_contacts_phone_code_error)
                        } else {
                            Toast.makeText(context, "Error Confirm Phone: " + m.c, Toast.LENGTH_LONG).show()
                        }
                    }
                }
                R.layout.ui_right_profile_password -> {
                    val title = resources.getString(R.string.profile_pasword_title)
                    val message = resources.getString(R.string.profile_pasword_message)
                    val action = resources.getString(R.string.profile_pasword_button)

                    // No request is sent here. r is handed to the dialog's launcher, and
                    // updateButton() and onSave still run right after the dialog is shown.
                    showConfirmDialog(title, message, action, ButtonClickLauncher(this@ProfileLayout, r))
                }
                R.layout.ui_right_profile_zaltato -> {
                    val ip = viewPager.findViewById<CheckBox>(R.id.ip).isChecked

                    // Neither call takes arguments. The checkbox state only picks the method name.
                    r.call("myProfileManager", if (ip) "enableIpEnter" else "disableIpEnter", null)

                    val d = withContext(Dispatchers.IO) {
                        r.response.getSafeString().parseResponse<BooleanResponse, BaseResponse> {
                            throw RuntimeException("ERROR: " + it.errorInfo[3])
                        }
                    }

                    if(d.a) {
                        viewModel.ipEnter.value = ip
                    } else {
                        Toast.makeText(context, "Error save Ip-Enter: " + d.c, Toast.LENGTH_LONG).show()
                    }
                }
                R.layout.ui_right_profile_location -> {
                    val location = viewPager.findViewById<EditText>(R.id.location).text.toString()

                    r.call("myProfileManager", "setMyLocation", arrayOf(location))

                    val d = withContext(Dispatchers.IO) {
                        r.response.getSafeString().parseResponse<StringResponse, BaseResponse> {
                            throw RuntimeException("ERROR: " + it.errorInfo[3])
                        }
                    }

                    if(d.a) {
                        viewModel.location.value = location
                    } else {
                        Toast.makeText(context, "Error save Location: " + d.c, Toast.LENGTH_LONG).show()
                    }
                }
            }

            // This runs after every branch that did not throw, including failures that were only
            // toasted. onSave is invoked in those cases too.
            updateButton()

            viewModel.onSave?.invoke()
        }
    }

}
