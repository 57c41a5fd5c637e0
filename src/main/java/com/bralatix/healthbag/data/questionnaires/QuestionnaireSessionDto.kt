/*
 * Holds one questionnaire session decoded from JSON by kotlinx.serialization, mapping snake_case
 * keys to properties and nesting the current step and its progress as their own objects.
 */
package com.bralatix.healthbag.data.questionnaires

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * Only external_user_id, completed_at, current_step_answers and metadata may be missing from the
 * JSON. The first two then decode as null and the other two as an empty JsonObject, while any
 * other missing key fails decoding. Status and timestamps remain raw strings, so nothing here
 * parses or checks them.
 */
@Serializable
data class QuestionnaireSessionDto(
    @SerialName("session_id")
    val sessionId: String,
    @SerialName("questionnaire_code")
    val questionnaireCode: String,
    @SerialName("questionnaire_title")
    val questionnaireTitle: String,
    @SerialName("version_code")
    val versionCode: String,
    val status: String,
    @SerialName("client_id")
    val clientId: String,
    @SerialName("external_user_id")
    val externalUserId: String? = null,
    @SerialName("current_step_code")
    val currentStepCode: String,
    @SerialName("current_step")
    val currentStep: QuestionnaireStepDto,
    @SerialName("current_step_answers")
    val currentStepAnswers: JsonObject = JsonObject(emptyMap()),
    val progress: QuestionnaireSessionProgressDto,
    @SerialName("started_at")
    val startedAt: String,
    @SerialName("last_seen_at")
    val lastSeenAt: String,
    @SerialName("completed_at")
    val completedAt: String? = null,
    @SerialName("expires_at")
    val expiresAt: String,
    val metadata: JsonObject = JsonObject(emptyMap())
)
