/*
 * Immutable value holding a format's id, name and show flag.
 */
package tv.zaltato.android.internal

import androidx.annotation.Keep

@Keep
data class Format(
    val id: Int,
    val name: String,
    val show: Boolean
)
