/*
 * Exception whose message is required and supplied through the constructor.
 */
package tv.zaltato.files.parsing.mkv

class MKVParseException(override val message: String) : Exception()
