/*
 * Holds one care-team assignment decoded by kotlinx.serialization from snake_case JSON keys; only
 * assignment_id is required, and absent keys fall back to null, or false for is_active.
 */
package com.bralatix.healthbag.data.profile

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The assignment period arrives as unparsed strings, so callers must parse them before comparing
 * dates.
 */
@Serializable
data class RehabCareTeamDto(
    @SerialName("assignment_id")
    val assignmentId: Int,
    val curator: CareTeamMemberDto? = null,
    @SerialName("primary_doctor")
    val primaryDoctor: CareTeamMemberDto? = null,
    @SerialName("backup_doctor")
    val backupDoctor: CareTeamMemberDto? = null,
    @SerialName("assigned_from")
    val assignedFrom: String? = null,
    @SerialName("assigned_until")
    val assignedUntil: String? = null,
    val comment: String? = null,
    @SerialName("is_active")
    val isActive: Boolean = false,
)
