/*
 * Serializable agenda entry whose times and color stay as raw, unparsed strings under snake_case
 * JSON keys.
 */
package com.bralatix.healthbag.data.calendar

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only endsAt and navigationTarget may be left out of the JSON; both then default to null.
 */
@Serializable
data class CalendarAgendaItemDto(
    val id: String,
    val type: String,
    val title: String,
    val subtitle: String,
    @SerialName("starts_at") val startsAt: String,
    @SerialName("ends_at") val endsAt: String? = null,
    @SerialName("color_code") val colorCode: String,
    @SerialName("navigation_target") val navigationTarget: MeasurementNavigationTargetDto? = null,
)
