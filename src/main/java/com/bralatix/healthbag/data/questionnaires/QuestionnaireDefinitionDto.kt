/*
 * Holds one questionnaire version decoded with kotlinx.serialization; SerialName maps the
 * snake_case JSON keys to these properties.
 */
package com.bralatix.healthbag.data.questionnaires

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Decoding fails if any text field is missing; only steps has a default, an empty list.
 */
@Serializable
data class QuestionnaireDefinitionDto(
    @SerialName("questionnaire_code") val questionnaireCode: String,
    @SerialName("questionnaire_title") val questionnaireTitle: String,
    @SerialName("version_code") val versionCode: String,
    @SerialName("version_title") val versionTitle: String,
    @SerialName("intro_title") val introTitle: String,
    @SerialName("intro_text") val introText: String,
    @SerialName("result_title") val resultTitle: String,
    @SerialName("result_text") val resultText: String,
    val steps: List<QuestionnaireStepDto> = emptyList(),
)
