/*
 * Holds one measurement session row decoded with kotlinx.serialization, mapping snake_case JSON
 * keys onto Kotlin properties.
 */
package com.bralatix.healthbag.data.measurements

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Missing primary_value, companion_values or note keys fall back to defaults, while every other
 * key must be present to decode.
 */
@Serializable
data class MeasurementListItemDto(
    @SerialName("session_id") val sessionId: Int,
    @SerialName("captured_at") val capturedAt: String,
    val title: String,
    val subtitle: String,
    @SerialName("primary_value") val primaryValue: Double? = null,
    @SerialName("primary_display") val primaryDisplay: String,
    @SerialName("companion_values") val companionValues: List<MeasurementCompanionValueDto> = emptyList(),
    val severity: String,
    val note: String = "",
)
