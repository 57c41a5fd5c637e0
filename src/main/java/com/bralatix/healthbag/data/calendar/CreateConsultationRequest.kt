/*
 * Serializable payload carrying a start-time string under starts_at; the patient comment defaults
 * to empty when not supplied.
 */
package com.bralatix.healthbag.data.calendar

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CreateConsultationRequest(
    @SerialName("starts_at") val startsAt: String,
    @SerialName("patient_comment") val patientComment: String = "",
)
