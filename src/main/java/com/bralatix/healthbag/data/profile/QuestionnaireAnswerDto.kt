/*
 * Carries a questionnaire answer as kotlinx.serialization data, with each value kind in its own
 * optional field under a snake_case JSON key.
 */
package com.bralatix.healthbag.data.profile

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so JSON lacking any key still decodes: absent values become null and
 * absent selected_options an empty list.
 */
@Serializable
data class QuestionnaireAnswerDto(
    @SerialName("boolean_value") val booleanValue: Boolean? = null,
    @SerialName("text_value") val textValue: String? = null,
    @SerialName("number_value") val numberValue: Double? = null,
    @SerialName("date_value") val dateValue: String? = null,
    @SerialName("selected_options") val selectedOptions: List<String> = emptyList(),
    @SerialName("answer_display") val answerDisplay: String? = null
)
