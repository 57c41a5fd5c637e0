/*
 * Serializable slot with its start time kept as a raw string and a display label.
 */
package com.bralatix.healthbag.data.calendar

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ConsultationSlotDto(
    @SerialName("starts_at") val startsAt: String,
    val label: String,
)
