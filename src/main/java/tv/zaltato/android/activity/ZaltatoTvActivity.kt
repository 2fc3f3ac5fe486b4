/*
 * Base activity that builds its context and configuration through AppSingleton using isScaled,
 * then hides the system UI after creation.
 */
package tv.zaltato.android.activity

import android.content.Context
import android.content.res.Configuration
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import tv.zaltato.android.AppSingleton
import tv.zaltato.android.v2.utils.V2Helper

abstract class ZaltatoTvActivity: AppCompatActivity() {
    override fun attachBaseContext(newBase: Context?) {
        super.attachBaseContext(AppSingleton.getContext(newBase, isScaled))
    }

    /**
     * Defaults to true; a subclass overrides it to change both the context and the configuration.
     */
    protected open val isScaled
        get() = true

    /**
     * The passed configuration is ignored.
     */
    override fun applyOverrideConfiguration(overrideConfiguration: Configuration?) {
        super.applyOverrideConfiguration(AppSingleton.getNewConfiguration(isScaled))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        V2Helper.hideSystemUi(this)
    }
}
