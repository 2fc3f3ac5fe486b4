/*
 * Serializable result with a required result string; message and data fall back to empty strings
 * when absent from the input.
 */
package tv.zaltato.android.megogo

import androidx.annotation.Keep

import kotlinx.serialization.Serializable

@Serializable
@Keep
data class ApiResult(
    val result: String,
    val message: String = "",
    val data: String = ""
)
