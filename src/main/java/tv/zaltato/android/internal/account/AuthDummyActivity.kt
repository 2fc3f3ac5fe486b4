/*
 * Displays the activity_auth_dummy layout when created; the activity keeps no state and overrides
 * nothing else.
 */
package tv.zaltato.android.internal.account

import android.app.Activity
import android.os.Bundle

import androidx.annotation.Keep

import tv.zaltato.android.R

@Keep
class AuthDummyActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_auth_dummy)
    }
}
