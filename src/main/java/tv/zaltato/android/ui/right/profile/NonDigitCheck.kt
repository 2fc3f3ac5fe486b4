/*
 * Char predicate that is true for any non-digit, where digits follow Kotlin's Unicode-aware
 * isDigit.
 */
package tv.zaltato.android.ui.right.profile

object NonDigitCheck: (Char) -> Boolean {
    override operator fun invoke(c: Char) = !c.isDigit()
}
