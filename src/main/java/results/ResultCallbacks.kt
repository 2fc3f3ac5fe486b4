package results

import android.util.Log
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback

/** The result of an activity a screen started (17, 18: the dashboard's two first requests); no file tells more of it than its arrival, which is logged. */
class ResultCallbacks(private val id: Int) : ActivityResultCallback<ActivityResult> {
    override fun onActivityResult(result: ActivityResult) {
        Log.d("ResultCallbacks", "request $id: result ${result.resultCode}")
    }
}
