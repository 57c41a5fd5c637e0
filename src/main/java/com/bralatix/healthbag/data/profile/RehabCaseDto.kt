/*
 * Holds one rehab case decoded from snake_case JSON, keeping dates as unparsed strings and nesting
 * the care team.
 */
package com.bralatix.healthbag.data.profile

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Decoding needs id, title and status; absent optional keys fall back to null, or false for
 * isCurrent.
 */
@Serializable
data class RehabCaseDto(
    val id: Int,
    val title: String,
    val status: String,
    @SerialName("started_at") val startedAt: String? = null,
    @SerialName("planned_end_date") val plannedEndDate: String? = null,
    @SerialName("completed_at") val completedAt: String? = null,
    @SerialName("current_condition_description") val currentConditionDescription: String? = null,
    @SerialName("rehab_goal") val rehabGoal: String? = null,
    @SerialName("doctor_instructions") val doctorInstructions: String? = null,
    @SerialName("is_current") val isCurrent: Boolean = false,
    @SerialName("care_team") val careTeam: RehabCareTeamDto? = null,
)
