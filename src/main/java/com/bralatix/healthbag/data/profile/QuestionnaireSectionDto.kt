/*
 * A questionnaire section with its code, title and questions; the questions default to empty.
 */
package com.bralatix.healthbag.data.profile

import kotlinx.serialization.Serializable

@Serializable
data class QuestionnaireSectionDto(
    val code: String,
    val title: String,
    val questions: List<QuestionnaireQuestionDto> = emptyList(),
)
