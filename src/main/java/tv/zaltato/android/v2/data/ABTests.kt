/*
 * Checks A/B test names against the Tests enum and logs what it finds. getString returns the
 * supplied default whether or not the name matches a constant.
 */
package tv.zaltato.android.v2.data

import android.util.Log

object ABTests {

    @JvmStatic
    val instance = this

    private val mTests: Array<Any> = Array(Tests.values().size) { Unit }

    fun getString(testName: String, default: String): String {
        try {
            // valueOf throws IllegalArgumentException for any name not declared in Tests, and the
            // catch below logs it.
            val index = Tests.valueOf(testName).ordinal
            Log.e(instance.javaClass.simpleName, index.toString())
        }
        catch (e: Exception) {
            Log.e(instance.javaClass.simpleName, "Unknown A|B WizardLogin: $testName")
        }
        return default
    }

    fun update() {
    }

    enum class Tests {
        service_dialog_text,
        service_dialog_focus
    }
}
