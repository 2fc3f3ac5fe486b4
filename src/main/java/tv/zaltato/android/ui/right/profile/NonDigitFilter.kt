/*
 * Same non-digit test as NonDigitCheck, usable wherever a (Char) -> Boolean is expected.
 */
package tv.zaltato.android.ui.right.profile

object NonDigitFilter: (Char) -> Boolean {
    override operator fun invoke(c: Char) = !c.isDigit()
}
