/*
 * Holds one chart point decoded by kotlinx.serialization from snake_case JSON, pairing a session's
 * capture time and axis label with a primary value, its display text and companion values.
 */
package com.bralatix.healthbag.data.measurements

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only primary_value and companion_values may be missing from the JSON, becoming null and an empty
 * list; any other missing field makes decoding fail.
 */
@Serializable
data class MeasurementChartPointDto(
    @SerialName("session_id") val sessionId: Int,
    @SerialName("captured_at") val capturedAt: String,
    val x: String,
    @SerialName("x_label") val xLabel: String,
    @SerialName("primary_value") val primaryValue: Double? = null,
    @SerialName("primary_display") val primaryDisplay: String,
    @SerialName("companion_values") val companionValues: List<MeasurementCompanionValueDto> = emptyList(),
    val severity: String,
    val color: String,
)
