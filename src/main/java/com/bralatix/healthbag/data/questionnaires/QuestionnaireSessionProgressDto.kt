/*
 * Progress of a questionnaire session, decoded from JSON fields that use snake_case names.
 */
package com.bralatix.healthbag.data.questionnaires

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * isCompleted is its own field and is not worked out from the two step counts.
 */
@Serializable
data class QuestionnaireSessionProgressDto(
    @SerialName("completed_steps")
    val completedSteps: Int,
    @SerialName("total_steps")
    val totalSteps: Int,
    @SerialName("is_completed")
    val isCompleted: Boolean,
)
