/*
 * Describes one questionnaire answer as a kotlinx.serialization payload whose Kotlin property
 * names map to snake_case JSON keys.
 */
package com.bralatix.healthbag.data.profile

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only questionId is required; the value fields default to null and selectedOptions to an empty
 * list, so a caller can fill just the fields it has.
 */
@Serializable
data class QuestionnaireAnswerUpsertDto(
    @SerialName("question_id") val questionId: Int,
    @SerialName("boolean_value") val booleanValue: Boolean? = null,
    @SerialName("text_value") val textValue: String? = null,
    @SerialName("number_value") val numberValue: Double? = null,
    @SerialName("date_value") val dateValue: String? = null,
    @SerialName("selected_options") val selectedOptions: List<String> = emptyList(),
)
