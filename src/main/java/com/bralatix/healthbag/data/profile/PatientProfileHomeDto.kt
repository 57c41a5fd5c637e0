/*
 * Serializable profile home payload; profile and sections must be present when decoding.
 */
package com.bralatix.healthbag.data.profile

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * An absent current_rehab_case key decodes as null.
 */
@Serializable
data class PatientProfileHomeDto(
    val profile: PatientProfileDto,
    @SerialName("current_rehab_case")
    val currentRehabCase: RehabCaseDto? = null,
    val sections: PatientProfileHomeSectionsDto,
)
