package com.bralatix.healthbag.data.profile

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Single question within a section with its current answer.
 */
@Serializable
data class QuestionnaireQuestionDto(
    val id: Int,
    val code: String,
    val label: String,
    @SerialName("section_code") val sectionCode: String? = null,
    @SerialName("section_title") val sectionTitle: String? = null,
    val prompt: String,
    @SerialName("help_text") val helpText: String? = null,
    @SerialName("question_type") val questionType: String,
    @SerialName("is_required") val isRequired: Boolean = false,
    val placeholder: String? = null,
    @SerialName("sort_order") val sortOrder: Int = 0,
    val choices: List<QuestionChoiceDto> = emptyList(),
    val answer: QuestionnaireAnswerDto? = null,
)
