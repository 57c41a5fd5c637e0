/*
 * Holds one anamnesis questionnaire record decoded by kotlinx.serialization, with snake_case JSON
 * keys mapped to properties.
 */
package com.bralatix.healthbag.data.profile

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Keys without defaults, such as id, code, title and status, must be present or decoding fails;
 * absent optional keys become null, 0 or an empty section list.
 */
@Serializable
data class AnamnesisQuestionnaireDto(
    val id: Int,
    @SerialName("questionnaire_id") val questionnaireId: Int,
    @SerialName("questionnaire_code") val questionnaireCode: String,
    @SerialName("questionnaire_title") val questionnaireTitle: String,
    @SerialName("questionnaire_description") val questionnaireDescription: String? = null,
    val status: String,
    @SerialName("submitted_at") val submittedAt: String? = null,
    @SerialName("completed_at") val completedAt: String? = null,
    @SerialName("total_questions") val totalQuestions: Int = 0,
    @SerialName("answered_questions") val answeredQuestions: Int = 0,
    val sections: List<QuestionnaireSectionDto> = emptyList()
)
