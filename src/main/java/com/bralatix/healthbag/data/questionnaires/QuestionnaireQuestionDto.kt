/*
 * Models one questionnaire question for JSON via kotlinx.serialization, mapping snake_case keys
 * and defaulting absent optional fields to empty values.
 */
package com.bralatix.healthbag.data.questionnaires

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject

/**
 * Only code, title and question_type lack defaults, so decoding fails when any of them is missing.
 */
@Serializable
data class QuestionnaireQuestionDto(
    val code: String,
    val title: String,
    val description: String = "",
    @SerialName("question_type") val questionType: String,
    @SerialName("is_required") val isRequired: Boolean = false,
    val placeholder: String = "",
    @SerialName("help_text") val helpText: String = "",
    val options: List<QuestionnaireOptionDto> = emptyList(),
    val config: JsonObject = buildJsonObject { },
)
