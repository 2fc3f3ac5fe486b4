/*
 * Keeps one WebSocket connection open to a server path built from key and reconnects it after
 * drops. connect posts a delayed task on the main looper, and that task starts a thread that
 * builds and opens the socket only if none is held and no close has happened since the task was
 * scheduled. Every listener callback logs; only onDisconnected acts, and it stops, retries after 5
 * s or retries after 1 s depending on who closed the connection and the close code. close
 * unregisters and tears down the socket, and it is also the way to stop all pending reconnects.
 */
package tv.zaltato.android.data

import android.os.Handler
import android.os.Looper
import android.util.Log

import com.neovisionaries.ws.client.ThreadType
import com.neovisionaries.ws.client.WebSocket
import com.neovisionaries.ws.client.WebSocketException
import com.neovisionaries.ws.client.WebSocketFactory
import com.neovisionaries.ws.client.WebSocketFrame
import com.neovisionaries.ws.client.WebSocketListener
import com.neovisionaries.ws.client.WebSocketState

class ZaltatoWebSocket(val key: String) : WebSocketListener {
    /**
     * Null whenever no connection is held; it is read and written under this object's lock in
     * connect and close.
     */
    private var mWebSocket: WebSocket? = null
    // Advanced by every close, so connects scheduled before it do not build a socket.
    private var mGeneration = 0
    private val TAG = "SOCKET"

    init {
        // The connect is only posted, so no socket exists yet when the constructor returns.
        connect()
    }

    override fun onConnected(websocket: WebSocket?, headers: MutableMap<String, MutableList<String>>?) {
        Log.e(TAG, "onConnected")
    }

    override fun onDisconnected(
        websocket: WebSocket?,
        serverCloseFrame: WebSocketFrame?,
        clientCloseFrame: WebSocketFrame?,
        closedByServer: Boolean
    ) {
        Log.e(TAG, "onDisconnected: $serverCloseFrame $clientCloseFrame $closedByServer")

        // For example, server code 4001 closes with no retry, and 1011 closes and retries after
        // 5000 ms. A code of 1000 or lower does nothing here. A missing server frame counts as -1,
        // so it also does nothing. A drop not made by the server retries after 1000 ms.
        if (closedByServer) {
            if ((serverCloseFrame?.closeCode ?: -1) > 4000) {
                // close must run before connect: it clears mWebSocket and advances mGeneration.
                // connect captures the generation when called, so the new retry passes the check
                // while older pending connects do not.
                close()
                Log.e(TAG, "закрыто со стороны сервера, протухший ключ\\etc (точнее приходит в reason)")
            } else if ((serverCloseFrame?.closeCode ?: -1) > 1000) {
                close()
                connect(5000)
                Log.e(TAG, "переподключаемся через секунд 5. сервис или база не работает")
            }
        } else {
            close()
            connect(1000)
        }
    }

    override fun onThreadStarted(websocket: WebSocket?, threadType: ThreadType?, thread: Thread?) {
        Log.e(TAG, "onThreadStarted")
    }

    override fun onMessageDecompressionError(
        websocket: WebSocket?,
        cause: WebSocketException?,
        compressed: ByteArray?
    ) {
        Log.e(TAG, "onMessageDecompressionError ${cause?.message}")
    }

    override fun onFrameUnsent(websocket: WebSocket?, frame: WebSocketFrame?) {
        Log.e(TAG, "onFrameUnsent")
    }

    override fun onPingFrame(websocket: WebSocket?, frame: WebSocketFrame?) {
        Log.e(TAG, "onPingFrame")
    }

    override fun onFrameSent(websocket: WebSocket?, frame: WebSocketFrame?) {
        Log.e(TAG, "onFrameSent")
    }

    override fun onFrameError(websocket: WebSocket?, cause: WebSocketException?, frame: WebSocketFrame?) {
        Log.e(TAG, "onFrameError: ${cause?.message}")
    }

    override fun onFrame(websocket: WebSocket?, frame: WebSocketFrame?) {
        Log.e(TAG, "onFrame")
    }

    override fun onUnexpectedError(websocket: WebSocket?, cause: WebSocketException?) {
        Log.e(TAG, "onUnexpectedError ${cause?.message}")
    }

    override fun onBinaryFrame(websocket: WebSocket?, frame: WebSocketFrame?) {
        Log.e(TAG, "onBinaryFrame")
    }

    override fun onCloseFrame(websocket: WebSocket?, frame: WebSocketFrame?) {
        Log.e(TAG, "onCloseFrame")
    }

    override fun onTextMessageError(websocket: WebSocket?, cause: WebSocketException?, data: ByteArray?) {
        Log.e(TAG, "onTextMessageError ${cause?.message}")
    }

    override fun onSendingHandshake(websocket: WebSocket?, requestLine: String?, headers: MutableList<Array<String>>?) {
        Log.e(TAG, "onSendingHandshake")
    }

    override fun onThreadStopping(websocket: WebSocket?, threadType: ThreadType?, thread: Thread?) {
        Log.e(TAG, "onThreadStopping")
    }

    override fun onTextMessage(websocket: WebSocket?, text: String?) {
        Log.e(TAG, "onTextMessage: $text")
    }

    override fun onTextMessage(websocket: WebSocket?, data: ByteArray?) {
        Log.e(TAG, "onTextMessage: $data")
    }

    override fun onSendingFrame(websocket: WebSocket?, frame: WebSocketFrame?) {
        Log.e(TAG, "onSendingFrame")
    }

    override fun onError(websocket: WebSocket?, cause: WebSocketException?) {
        Log.e(TAG, "onError ${cause?.message}")
    }

    override fun handleCallbackError(websocket: WebSocket?, cause: Throwable?) {
        Log.e(TAG, "handleCallbackError ${cause?.message}")
    }

    override fun onBinaryMessage(websocket: WebSocket?, binary: ByteArray?) {
        Log.e(TAG, "onBinaryMessage")
    }

    override fun onPongFrame(websocket: WebSocket?, frame: WebSocketFrame?) {
        Log.e(TAG, "onPongFrame ")
    }

    override fun onContinuationFrame(websocket: WebSocket?, frame: WebSocketFrame?) {
        Log.e(TAG, "onContinuationFrame")
    }

    override fun onConnectError(websocket: WebSocket?, cause: WebSocketException?) {
        Log.e(TAG, "onConnectError ${cause?.message}")
    }

    override fun onSendError(websocket: WebSocket?, cause: WebSocketException?, frame: WebSocketFrame?) {
        Log.e(TAG, "onSendError ${cause?.message}")
    }

    override fun onMessageError(
        websocket: WebSocket?,
        cause: WebSocketException?,
        frames: MutableList<WebSocketFrame>?
    ) {
        Log.e(TAG, "onMessageError ${cause?.message}")
    }

    override fun onStateChanged(websocket: WebSocket?, newState: WebSocketState?) {
        Log.e(TAG, "onStateChanged $newState")
    }

    override fun onThreadCreated(websocket: WebSocket?, threadType: ThreadType?, thread: Thread?) {
        Log.e(TAG, "onThreadCreated")
    }

    override fun onTextFrame(websocket: WebSocket?, frame: WebSocketFrame?) {
        Log.e(TAG, "onTextFrame")
    }

    /**
     * delay is in milliseconds; the main-looper Handler is used only for timing.
     */
    private fun connect(delay: Long = 0)
    {
        // Captured now, so a close made during the delay, or before the thread takes the lock,
        // cancels this attempt.
        val generation = synchronized(this) { mGeneration }
        Handler(Looper.getMainLooper()).postDelayed({
            // This unlocked check only skips needless threads; the real check is repeated under
            // the lock below.
            if (mWebSocket == null) {
                // WebSocket.connect blocks for the handshake, and Android forbids network work on
                // the main thread, so it runs on a new thread.
                Thread{
                    // Inside these lambdas this is the ZaltatoWebSocket, the same lock that
                    // @Synchronized close takes, so creation and teardown cannot interleave.
                    val socket = synchronized(this) {
                        if (mWebSocket == null && generation == mGeneration) {
                            // createSocket only builds the socket; adding this object as listener
                            // routes every callback, including onDisconnected, back here.
                            mWebSocket = WebSocketFactory()
                                .createSocket("wss://socket.tvservice.example/${key}")
                                .addListener(this)
                            mWebSocket
                        } else null
                    }
                    // The handshake runs outside the lock, so a close from another thread is not
                    // blocked while it waits.
                    if (socket != null) {
                        try {
                            socket.connect()
                        } catch (e: Exception) {
                            Log.e(TAG, "ConnectException: ${e.message}")
                            // A failed handshake drops the socket and retries in 5 s, with no
                            // limit on attempts until close is called.
                            synchronized(this) {
                                if (generation == mGeneration) {
                                    close()
                                    connect(5000)
                                }
                            }
                        }
                    }
                }.start()
            }
        }, delay)
    }

    @Synchronized
    fun close() {
        mGeneration++
        mWebSocket?.removeListener(this)
        // Asks any queued frames to be sent before the connection is dropped.
        mWebSocket?.flush()
        mWebSocket?.disconnect()
        mWebSocket = null
    }
}
