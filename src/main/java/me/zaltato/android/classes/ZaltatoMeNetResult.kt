/*
 * Mutable holder for a request outcome; code defaults to -1 and result to empty.
 */
package me.zaltato.android.classes

data class ZaltatoMeNetResult(
    var status: Boolean = false,

    var error: String? = null,

    var result: String = "",

    var code: Int = -1
)
