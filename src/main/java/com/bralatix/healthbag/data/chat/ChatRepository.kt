/*
 * Fetches and sends chat messages over HTTP through ChatApi, wrapping each result in Resource, and
 * streams new messages over a WebSocket. Every message handed out passes through a normalizer that
 * sets isOwn by comparing its senderId with the user id read from the stored access token's
 * payload. The Json configuration and the lazily built socket client are shared by all calls.
 */
package com.bralatix.healthbag.data.chat

import com.bralatix.healthbag.BuildConfig
import android.util.Base64
import com.bralatix.healthbag.core.common.Resource
import com.bralatix.healthbag.core.security.SecureSessionStore
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocket
import okhttp3.WebSocketListener

class ChatRepository(
    private val api: ChatApi,
    private val secureSessionStore: SecureSessionStore,
) {
    /**
     * Unknown keys are ignored so extra server fields do not fail decoding, and explicitNulls =
     * false lets absent nullable fields decode as null.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        explicitNulls = false
    }

    /**
     * One client is built on the first socket open and reused by every later socket; the 20-second
     * ping keeps idle connections alive.
     */
    private val socketClient by lazy {
        OkHttpClient.Builder()
            .pingInterval(20, TimeUnit.SECONDS)
            .build()
    }

    suspend fun loadDialog(): Resource<ConversationDto> {
        return try {
            val dto = api.myDialog()
            Resource.Success(dto)
        } catch (e: Exception) {
            Resource.Error("Не удалось загрузить диалог", e)
        }
    }

    suspend fun loadMessages(conversationId: String): Resource<List<ChatMessageDto>> {
        return try {
            // The id is resolved once, before the request, and applied to every returned message.
            val currentUserId = resolveCurrentUserId()
            Resource.Success(
                api.messages(conversationId)
                    .map { message -> normalizeHttpMessage(message, currentUserId) }
                    .sortedBy { it.createdAt },
            )
        } catch (e: Exception) {
            Resource.Error("Не удалось загрузить сообщения", e)
        }
    }

    suspend fun sendMessage(conversationId: String, text: String): Resource<ChatMessageDto> {
        return try {
            val currentUserId = resolveCurrentUserId()
            val dto = api.sendMessage(
                conversationId = conversationId,
                body = SendChatMessageRequest(
                    text = text,
                    clientMessageId = UUID.randomUUID().toString(),
                ),
            )
            Resource.Success(normalizeHttpMessage(dto, currentUserId))
        } catch (e: Exception) {
            Resource.Error("Не удалось отправить сообщение", e)
        }
    }

    fun openChatSocket(
        conversationId: String,
        onMessage: (ChatMessageDto) -> Unit,
    ): WebSocket? {
        // Without a token, no connection is attempted and null is returned.
        val token = secureSessionStore.getAccessToken() ?: return null
        val currentUserId = resolveCurrentUserId()
        val host = BuildConfig.hostUrl("https://chat-service.example/")
            .replaceFirst("https://", "")
            .replaceFirst("http://", "")
            .trimEnd('/')
        val url = "wss://$host/ws/chat/$conversationId/?token=$token"

        val request = Request.Builder().url(url).build()
        return socketClient.newWebSocket(
            request,
            object : WebSocketListener() {
                override fun onMessage(webSocket: WebSocket, text: String) {
                    // Malformed frames are swallowed, frames of any other type are ignored, and a
                    // chat.message without data ends the handler through the inline return.
                    runCatching {
                        val root = json.parseToJsonElement(text).jsonObject
                        // toString() of a JSON string primitive keeps its quotes
                        val type = root["type"]?.toString()?.trim('"').orEmpty()
                        if (type == "chat.message") {
                            val dataElement = root["data"] ?: return
                            val message = json.decodeFromJsonElement(ChatMessageDto.serializer(), dataElement)
                            // OkHttp invokes this listener on its own socket thread, so onMessage
                            // runs there rather than on the main thread.
                            onMessage(normalizeSocketMessage(message, currentUserId))
                        }
                    }
                }

                // The server's close frame is answered, so the socket does not stay half-open.
                override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                    webSocket.close(1000, null)
                }
            },
        )
    }

    private fun normalizeHttpMessage(
        message: ChatMessageDto,
        currentUserId: Int?,
    ): ChatMessageDto {
        if (message.kind == "system") {
            return message.copy(isOwn = false)
        }
        // Over HTTP a message counts as own if the server already flagged it or its sender matches
        // the current user.
        val isOwn = message.isOwn || (currentUserId != null && message.senderId == currentUserId)
        return message.copy(isOwn = isOwn)
    }

    private fun normalizeSocketMessage(
        message: ChatMessageDto,
        currentUserId: Int?,
    ): ChatMessageDto {
        if (message.kind == "system") {
            return message.copy(isOwn = false)
        }
        // Here the server flag is overridden, so when no user id can be resolved no socket message
        // is own.
        return message.copy(isOwn = currentUserId != null && message.senderId == currentUserId)
    }

    /**
     * Returns null when the token is missing, its payload cannot be decoded or parsed, or user_id
     * is absent. The claim may be a JSON number or a numeric string.
     */
    private fun resolveCurrentUserId(): Int? {
        val token = secureSessionStore.getAccessToken() ?: return null
        val payload = decodeJwtPayload(token) ?: return null
        return runCatching {
            val root = json.parseToJsonElement(payload).jsonObject
            root["user_id"]?.jsonPrimitive?.intOrNull
                ?: root["user_id"]?.jsonPrimitive?.content?.toIntOrNull()
        }.getOrNull()
    }

    private fun decodeJwtPayload(token: String): String? {
        val parts = token.split(".")
        if (parts.size < 2) return null
        val encoded = parts[1]
        // JWT segments are unpadded base64url
        val padded = encoded.padEnd((encoded.length + 3) / 4 * 4, '=')
        return runCatching {
            val bytes = Base64.decode(padded, Base64.URL_SAFE or Base64.NO_WRAP)
            String(bytes, Charsets.UTF_8)
        }.getOrNull()
    }
}
