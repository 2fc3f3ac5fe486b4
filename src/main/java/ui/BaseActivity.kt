package ui

import androidx.appcompat.app.AppCompatActivity
import tv.zaltato.android.R

/**
 * Base of the Hilt generation's activity (what Hilt generates as its base): the activity's layout.
 * Hilt's generated base would also inject the @Inject fields in onCreate; no DI is generated here.
 */
abstract class BaseActivity : AppCompatActivity(R.layout.main_activity)
