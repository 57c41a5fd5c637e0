/*
 * Holds one recommendation tied to a rehab case, decoded from or encoded to JSON with
 * kotlinx.serialization, mapping snake_case keys onto camelCase properties.
 */
package com.bralatix.healthbag.data.profile

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Decoding needs only id, rehab_case and title; absent keys take the defaults, so an item is
 * patient-visible unless stated, and date fields stay unparsed strings.
 */
@Serializable
data class RecommendationDto(
    val id: Int,
    @SerialName("rehab_case") val rehabCaseId: Int,
    val title: String,
    val description: String? = null,
    val category: String? = null,
    val priority: String? = null,
    val status: String? = null,
    @SerialName("is_visible_to_patient") val isVisibleToPatient: Boolean = true,
    @SerialName("requires_confirmation") val requiresConfirmation: Boolean = false,
    @SerialName("due_date") val dueDate: String? = null,
    @SerialName("starts_at") val startsAt: String? = null,
    @SerialName("completed_at") val completedAt: String? = null,
    @SerialName("completed_by_patient") val completedByPatient: Boolean = false,
    @SerialName("patient_comment") val patientComment: String? = null,
    @SerialName("created_by_full_name") val createdByFullName: String? = null,
)
