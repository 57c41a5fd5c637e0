/*
 * Holds one notification record decoded from JSON by kotlinx.serialization, which maps snake_case
 * keys such as is_read to the Kotlin properties.
 */
package com.bralatix.healthbag.data.notifications

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * Fields with defaults may be absent from the input, and payload then becomes an empty JSON
 * object, but a missing id, kind, title, isRead or createdAt makes decoding throw; createdAt stays
 * an undecoded string.
 */
@Serializable
data class NotificationDto(
    val id: Int,
    val kind: String,
    val title: String,
    val body: String = "",
    val payload: JsonObject = JsonObject(emptyMap()),
    @SerialName("is_read") val isRead: Boolean,
    @SerialName("created_at") val createdAt: String,
    @SerialName("patient_id") val patientId: Int? = null,
    @SerialName("rehab_case_id") val rehabCaseId: Int? = null,
    @SerialName("alert_id") val alertId: Int? = null,
    @SerialName("chat_message_id") val chatMessageId: String? = null,
    @SerialName("conversation_id") val conversationId: String? = null,
)
