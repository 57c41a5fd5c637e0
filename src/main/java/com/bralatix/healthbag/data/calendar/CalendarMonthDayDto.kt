/*
 * Holds a date with consultation, medication and measurement flags; has_measurement defaults to
 * false, so JSON without that key still decodes.
 */
package com.bralatix.healthbag.data.calendar

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CalendarMonthDayDto(
    val date: String,
    @SerialName("has_consultation") val hasConsultation: Boolean,
    @SerialName("has_medication") val hasMedication: Boolean,
    @SerialName("has_measurement") val hasMeasurement: Boolean = false,
)
