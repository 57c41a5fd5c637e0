/*
 * Holds one chat message decoded from JSON, with SerialName mapping its snake_case keys onto
 * Kotlin properties.
 */
package com.bralatix.healthbag.data.chat

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id, text and created_at are required; any other missing key takes its default, so an absent
 * kind reads as text.
 */
@Serializable
data class ChatMessageDto(
    val id: String,
    val text: String,
    @SerialName("sender_id") val senderId: Int? = null,
    @SerialName("sender_full_name") val senderFullName: String = "",
    @SerialName("sender_role") val senderRole: String = "",
    val kind: String = "text",
    @SerialName("system_event") val systemEvent: String? = null,
    @SerialName("is_own") val isOwn: Boolean = false,
    @SerialName("created_at") val createdAt: String,
)
