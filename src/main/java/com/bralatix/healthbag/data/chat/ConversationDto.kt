package com.bralatix.healthbag.data.chat

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// Conversation-list payload. Field names are snake_case on the wire.
@Serializable
data class ConversationDto(
    val id: String,
    val title: String = "",
    @SerialName("counterpart_name") val counterpartName: String = "",
    @SerialName("unread_count") val unreadCount: Int = 0,
)
