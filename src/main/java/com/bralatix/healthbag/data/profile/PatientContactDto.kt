package com.bralatix.healthbag.data.profile

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One patient contact as the server sends it (snake_case keys).
 */
@Serializable
data class PatientContactDto(
    val id: Int,
    @SerialName("full_name") val fullName: String,
    val relation: String? = null,
    val phone: String? = null,
    val email: String? = null,
    val address: String? = null,
    val comment: String? = null,
    @SerialName("is_primary") val isPrimary: Boolean = false,
    @SerialName("notify_on_critical_alert") val notifyOnCriticalAlert: Boolean = false,
    @SerialName("notify_on_missed_measurement") val notifyOnMissedMeasurement: Boolean = false,
    @SerialName("notify_on_missed_medication") val notifyOnMissedMedication: Boolean = false,
    @SerialName("is_active") val isActive: Boolean = true,
)
