/*
 * Converts a byte to two lowercase hex digits, e.g. -1 to "ff".
 */
package tv.zaltato.android.v2.data

internal object ByteToHex : (Byte) -> String {

    override fun invoke(byte: Byte): String {

        return (byte.toInt() and 0xFF).toString(16).padStart(2, '0')
    }

}
