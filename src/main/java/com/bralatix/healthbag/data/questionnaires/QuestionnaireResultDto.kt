/*
 * Holds one questionnaire result, with snake_case JSON keys mapped to Kotlin properties for
 * kotlinx.serialization.
 */
package com.bralatix.healthbag.data.questionnaires

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject

/**
 * When decoding, a missing external_user_id becomes null, and missing payload fields become an
 * empty object or an empty array. Every field without a default, completed_at included, must be
 * present or decoding fails. completedAt stays a plain string.
 */
@Serializable
data class QuestionnaireResultDto(
    @SerialName("result_id") val resultId: String,
    @SerialName("session_id") val sessionId: String,
    @SerialName("questionnaire_code") val questionnaireCode: String,
    @SerialName("version_code") val versionCode: String,
    @SerialName("client_id") val clientId: String,
    @SerialName("external_user_id") val externalUserId: String? = null,
    @SerialName("result_code") val resultCode: String,
    @SerialName("score_payload") val scorePayload: JsonObject = JsonObject(emptyMap()),
    @SerialName("indicators_payload") val indicatorsPayload: JsonObject = JsonObject(emptyMap()),
    @SerialName("recommendations_payload") val recommendationsPayload: JsonArray = JsonArray(emptyList()),
    @SerialName("full_payload") val fullPayload: JsonObject = JsonObject(emptyMap()),
    @SerialName("completed_at") val completedAt: String,
)
