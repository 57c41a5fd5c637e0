/*
 * Serializable booking result: an id and a start time kept as a raw string.
 */
package com.bralatix.healthbag.data.calendar

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ConsultationBookedDto(
    val id: Int,
    @SerialName("starts_at") val startsAt: String,
)
