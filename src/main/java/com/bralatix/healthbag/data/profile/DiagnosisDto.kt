/*
 * Holds one diagnosis record decoded from JSON, tied to a rehab case by its id and optionally
 * nesting an Icd10Dto.
 */
package com.bralatix.healthbag.data.profile

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id and rehab_case must be present when decoding; any other key may be missing, leaving null
 * or false, and the SerialName annotations map the snake_case keys onto these properties.
 */
@Serializable
data class DiagnosisDto(
    val id: Int,
    @SerialName("rehab_case") val rehabCaseId: Int,
    @SerialName("diagnosis_type") val diagnosisType: String? = null,
    @SerialName("clinical_status") val clinicalStatus: String? = null,
    @SerialName("diagnosed_at") val diagnosedAt: String? = null,
    val notes: String? = null,
    @SerialName("custom_title") val customTitle: String? = null,
    @SerialName("display_title") val displayTitle: String? = null,
    @SerialName("is_current") val isCurrent: Boolean = false,
    @SerialName("is_visible_to_patient") val isVisibleToPatient: Boolean = false,
    val icd10: Icd10Dto? = null,
)
