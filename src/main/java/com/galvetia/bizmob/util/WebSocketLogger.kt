package com.galvetia.bizmob.util

import android.os.Build
import android.util.Log
import com.galvetia.bizmob.core.application.BMCInit
import com.galvetia.bizmob.core.setting.AppSettings
import com.galvetia.bizmob.core.util.log.RemoteLogSink
import org.java_websocket.client.WebSocketClient
import org.java_websocket.handshake.ServerHandshake
import java.net.URI
import java.net.URISyntaxException

/**
 * Sends log lines to a remote log viewer over a WebSocket. The viewer's address is the settings'
 * log viewer value (wlogViewerPort): "host:port", or a port alone on the app server's host.
 */
class WebSocketLogger(private val port: String) : RemoteLogSink {
    private var socket: WebSocketClient? = null
    /**
     * Changed only through setConnected, which the client's callbacks call.
     */
    private var connected = false

    init {
        connect()
    }

    override fun isConnected(): Boolean {
        return connected
    }

    override fun disconnect() {
        socket!!.close()
    }

    override fun write(log: String) {
        try {
            // Log lines are dropped rather than queued while no connection is open.
            if (isConnected()) {
                socket!!.send(log)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun connect() {
        try {
            // Only the first call that gets this far creates a client; later calls leave the
            // existing socket untouched, even if it has closed.
            if (socket == null) {
                val    uri: URI
                try {
                    // A value without a colon is treated as a bare port: "9000" becomes serverIp +
                    // ":9000".
                    val address = if (port.contains(":")) port
                        else AppSettings.getSettings(BMCInit.appContext!!)!!.serverIp + ":" + port
                    uri = URI("ws://" + address)
                } catch (e: URISyntaxException) {
                    e.printStackTrace()
                    // The socket stays null, so no connection is attempted.
                    return
                }

                socket = object : WebSocketClient(uri) {
                    override fun onOpen(handshake: ServerHandshake?) {
                        setConnected(true)
                        // The first message sent after opening reports the device model and SDK
                        // level.
                        this@WebSocketLogger.getSocket()!!.send("Hello MODEL : ${Build.MODEL} VERSION : ${Build.VERSION.SDK}")
                    }

                    override fun onMessage(message: String) {
                        Log.d("LogViewerUtils", "onMessage message : " + message)
                    }

                    override fun onClose(code: Int, reason: String, remote: Boolean) {
                        setConnected(false)
                        Log.d("LogViewerUtils", "onClose code : " + code + ", reason : " + reason + ", remote : " + remote)
                    }

                    override fun onError(e: Exception) {
                        setConnected(false)
                        Log.d("LogViewerUtils", "onError e : " + e.message)
                    }
                }

                // Returns at once; onOpen fires later on the client's own thread.
                socket!!.connect()
            }
        } catch (e: Exception) {
            // Failures outside URI parsing, such as a null app context or settings, are caught
            // here and also leave the socket null.
            e.printStackTrace()
        }
    }

    fun getSocket(): WebSocketClient? {
        return socket
    }

    fun setConnected(connected: Boolean) {
        this.connected = connected
    }
}
