/*
 * Holds one measurement session's detail, decoded by kotlinx.serialization from snake_case JSON
 * keys, with defaults for keys the payload may omit.
 */
package com.bralatix.healthbag.data.measurements

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id and capturedAt lack defaults, so decoding fails when either key is missing; capturedAt
 * stays an unparsed string.
 */
@Serializable
data class MeasurementSessionDetailDto(
    val id: Int,
    @SerialName("metric_group_name") val metricGroupName: String = "Измерение",
    @SerialName("captured_at") val capturedAt: String,
    @SerialName("device_vendor") val deviceVendor: String = "",
    @SerialName("device_model") val deviceModel: String = "",
    @SerialName("device_identifier") val deviceIdentifier: String = "",
    @SerialName("mobile_parsed_payload") val mobileParsedPayload: Map<String, String> = emptyMap(),
)
