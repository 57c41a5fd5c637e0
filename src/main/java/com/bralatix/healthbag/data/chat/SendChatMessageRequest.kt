package com.bralatix.healthbag.data.chat

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// Request body for sending a chat message. clientMessageId defaults to empty when not supplied.
@Serializable
data class SendChatMessageRequest(
    val text: String,
    @SerialName("client_message_id") val clientMessageId: String = "",
)
