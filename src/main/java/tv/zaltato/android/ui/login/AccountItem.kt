/*
 * Makes a clickable, focusable row for one account on a rounded background with 30 dp corners. Its
 * three child views are looked up once inflation finishes, and a helper turns a numeric login type
 * string into a label.
 */
package tv.zaltato.android.ui.login

import account.ZaltatoAccount as Account
import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import util.RoundedDrawable
import tv.zaltato.android.R

class AccountItem(context: Context, set: AttributeSet) : LinearLayout(context, set) {
    var account: Account? = null
    var profile: Account.Profile? = null

    lateinit var titleView: TextView
    lateinit var usernameView: TextView
    lateinit var iconView: ImageView

    init {
        setClickable(true)
        setFocusable(true)
        background = RoundedDrawable(
            context = context,
            isIcon = false,
            iconRes = null,
            color = 0,
            obj = null,
            cornerDp = 30
        )
    }

    /**
     * The children exist only after inflation, so the lateinit views must not be read before this
     * runs.
     */
    override fun onFinishInflate() {
        super.onFinishInflate()
        titleView = findViewById(R.id.title)
        usernameView = findViewById(R.id.username)
        iconView = findViewById(R.id.icon)
    }

    /**
     * Parses the string as an integer. Values 1 to 4 pick a string resource, and any other number
     * gives an empty string.
     */
    fun loginTypeLabel(loginType: String): String =
        when (loginType.toInt()) {
            1 -> R.string.login_type_google
            2 -> R.string.login_type_fb
            3 -> R.string.login_type_password
            4 -> R.string.login_type_ip
            else -> -1
        }.let { if (it < 0) "" else context.getString(it) }

}
