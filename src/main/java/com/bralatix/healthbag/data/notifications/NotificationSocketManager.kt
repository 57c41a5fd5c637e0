/*
 * Opens an authenticated WebSocket to the notifications endpoint and turns its JSON text frames
 * into NotificationSocketEvent values passed to caller callbacks. connect reads the access token,
 * derives a ws or wss URL from the HTTP host and attaches a listener that dispatches each message
 * on its type field. Failures and closes go to the optional callbacks. One lazily built OkHttp
 * client serves every socket this manager opens.
 */
package com.bralatix.healthbag.data.notifications

import com.bralatix.healthbag.BuildConfig
import com.bralatix.healthbag.core.security.SecureSessionStore
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import java.util.concurrent.TimeUnit

class NotificationSocketManager(
    private val secureSessionStore: SecureSessionStore,
) {
    /**
     * Extra server fields are skipped, and absent nullable properties decode as null.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        explicitNulls = false
    }

    /**
     * The client is built on the first connect and is reused after that. Pings every 20 seconds
     * keep the connection open, and a missed pong surfaces through onFailure.
     */
    private val client by lazy {
        OkHttpClient.Builder()
            .pingInterval(20, TimeUnit.SECONDS)
            .build()
    }

    fun connect(
        onEvent: (NotificationSocketEvent) -> Unit,
        onFailure: ((Throwable) -> Unit)? = null,
        onClosed: (() -> Unit)? = null,
    ): WebSocket? {
        // Without a token, no request is made.
        val accessToken = secureSessionStore.getAccessToken() ?: return null
        val wsBase = BuildConfig.hostUrl("https://app.example/").replaceFirst("https://", "wss://").replaceFirst("http://", "ws://").trimEnd('/')
        val url = "$wsBase/ws/notifications/?token=$accessToken"
        val request = Request.Builder()
            .url(url)
            .build()

        return client.newWebSocket(request, object : WebSocketListener() {
            override fun onMessage(webSocket: WebSocket, text: String) {
                // Malformed JSON, a non-object root or a failed decode is caught here and the
                // frame is dropped, so a bad message never fails the socket.
                runCatching {
                    val root = json.parseToJsonElement(text).jsonObject
                    val type = root["type"]?.jsonPrimitive?.contentOrNull
                    // Read for both message types; it is null when the field is absent or is not
                    // an integer.
                    val unreadCount = root["unread_count"]?.jsonPrimitive?.intOrNull
                    // Frames of any other type are ignored.
                    when (type) {
                        "notification", "notification.created" -> {
                            // runCatching is inline, so this return leaves onMessage and a frame
                            // without data is dropped.
                            val dataElement = root["data"] ?: return
                            val notification = json.decodeFromJsonElement(NotificationDto.serializer(), dataElement)
                            onEvent(NotificationSocketEvent.NotificationCreated(notification = notification, unreadCount = unreadCount))
                        }
                        "notification.counter" -> {
                            // A counter frame without a usable count is reported as 0.
                            onEvent(NotificationSocketEvent.CounterUpdated(unreadCount = unreadCount ?: 0))
                        }
                    }
                }
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                onFailure?.invoke(t)
            }

            // The server's close frame is answered, so the close completes and onClosed runs.
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                webSocket.close(1000, null)
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                onClosed?.invoke()
            }
        })
    }
}
