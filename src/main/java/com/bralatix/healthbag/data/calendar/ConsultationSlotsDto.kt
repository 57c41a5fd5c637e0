/*
 * Holds one selected date's list of consultation slots plus a curator name, mapped from snake_case
 * JSON keys.
 */
package com.bralatix.healthbag.data.calendar

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ConsultationSlotsDto(
    @SerialName("selected_date") val selectedDate: String,
    @SerialName("curator_name") val curatorName: String,
    val slots: List<ConsultationSlotDto>,
)
