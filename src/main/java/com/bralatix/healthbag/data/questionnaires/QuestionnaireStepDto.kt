/*
 * Describes one questionnaire step decoded with kotlinx.serialization. An omitted description,
 * sort_order or questions list falls back to its default.
 */
package com.bralatix.healthbag.data.questionnaires

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class QuestionnaireStepDto(
    val code: String,
    val title: String,
    val description: String = "",
    @SerialName("sort_order") val sortOrder: Int = 0,
    val questions: List<QuestionnaireQuestionDto> = emptyList(),
)
