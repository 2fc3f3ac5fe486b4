/*
 * Delivers one channel's EPG items on success, or an error message.
 */
package tv.zaltato.android.data

interface EpgDayCallback {
    fun onSuccess(channelId: Int, items: Array<EpgItem>)

    fun onError(channelId: Int, message: String)
}
