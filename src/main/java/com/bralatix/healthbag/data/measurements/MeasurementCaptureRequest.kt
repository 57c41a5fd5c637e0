/*
 * Holds one captured measurement in a form kotlinx.serialization can turn into JSON, under the
 * snake_case keys that @SerialName sets.
 */
package com.bralatix.healthbag.data.measurements

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only primaryMetric, capturedAt and values have to be given; capturedAt is a plain String, so no
 * date format is checked here. Fields left at their defaults ("mobile_app", "pending", empty maps,
 * true, null) are left out of the encoded JSON unless the Json instance turns on encodeDefaults.
 */
@Serializable
data class MeasurementCaptureRequest(
    @SerialName("primary_metric") val primaryMetric: Int,
    @SerialName("captured_at") val capturedAt: String,
    @SerialName("source") val source: String = "mobile_app",
    @SerialName("external_session_id") val externalSessionId: String? = null,
    @SerialName("device_vendor") val deviceVendor: String? = null,
    @SerialName("device_model") val deviceModel: String? = null,
    @SerialName("device_identifier") val deviceIdentifier: String? = null,
    @SerialName("firmware_version") val firmwareVersion: String? = null,
    @SerialName("parser_version") val parserVersion: String? = null,
    @SerialName("parsing_status") val parsingStatus: String = "pending",
    @SerialName("raw_payload") val rawPayload: Map<String, String> = emptyMap(),
    @SerialName("mobile_parsed_payload") val mobileParsedPayload: Map<String, String> = emptyMap(),
    @SerialName("note") val note: String? = null,
    @SerialName("is_visible_to_patient") val isVisibleToPatient: Boolean = true,
    @SerialName("values") val values: List<MeasurementCaptureValueRequest>,
)
