/*
 * Carries section flags and counts for the patient profile home, read from snake_case JSON keys
 * through the @SerialName mappings.
 */
package com.bralatix.healthbag.data.profile

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A key missing from the JSON takes its default, so an absent has_anamnesis reads as true while
 * every other field reads false or 0.
 */
@Serializable
data class PatientProfileHomeSectionsDto(
    @SerialName("has_current_rehab_case")
    val hasCurrentRehabCase: Boolean = false,
    @SerialName("diagnoses_count")
    val diagnosesCount: Int = 0,
    @SerialName("recommendations_count")
    val recommendationsCount: Int = 0,
    @SerialName("contacts_count")
    val contactsCount: Int = 0,
    @SerialName("has_anamnesis")
    val hasAnamnesis: Boolean = true,
    @SerialName("has_measurement_guides")
    val hasMeasurementGuides: Boolean = false,
    @SerialName("has_devices")
    val hasDevices: Boolean = false,
)
