/*
 * Profile home payload that can also carry onboarding data.
 */
package com.bralatix.healthbag.data.profile

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Missing current_rehab_case or onboarding keys become null; profile and sections are required.
 */
@Serializable
data class PatientProfileHomeEnvelopeDto(
    val profile: PatientProfileDto,
    @SerialName("current_rehab_case")
    val currentRehabCase: RehabCaseDto? = null,
    val sections: PatientProfileHomeSectionsDto,
    val onboarding: PatientProfileHomeOnboardingDto? = null,
)
