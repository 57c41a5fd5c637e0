/*
 * Decodes a patient profile in which only id is required. full_name and date_of_birth map to
 * camelCase properties, the birth date stays a string, and contacts default to an empty list.
 */
package com.bralatix.healthbag.data.profile

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PatientProfileDto(
    val id: Int,
    @SerialName("full_name") val fullName: String? = null,
    @SerialName("date_of_birth") val dateOfBirth: String? = null,
    val phone: String? = null,
    val email: String? = null,
    val contacts: List<PatientContactDto> = emptyList(),
)
