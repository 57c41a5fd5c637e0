/*
 * Holds one questionnaire result list entry, mapped from snake_case JSON keys through
 * kotlinx.serialization.
 */
package com.bralatix.healthbag.data.questionnaires

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject

/**
 * Keys without defaults are required, and decoding fails if one is absent; a missing
 * external_user_id becomes null and a missing score_payload becomes an empty JSON object.
 */
@Serializable
data class QuestionnaireResultListItemDto(
    @SerialName("result_id") val resultId: String,
    @SerialName("session_id") val sessionId: String,
    @SerialName("questionnaire_code") val questionnaireCode: String,
    @SerialName("version_code") val versionCode: String,
    @SerialName("client_id") val clientId: String,
    @SerialName("external_user_id") val externalUserId: String? = null,
    @SerialName("result_code") val resultCode: String,
    @SerialName("score_payload") val scorePayload: JsonObject = buildJsonObject {},
    @SerialName("completed_at") val completedAt: String,
)
