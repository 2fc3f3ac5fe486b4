package listeners

/** The text input of the devices' screen (a device's name). */
interface DevicesListener {
    fun onInputShown()
    fun onTextChanged(text: String)
    fun onTextEntered(text: String)
    fun onInputClosed()
}
