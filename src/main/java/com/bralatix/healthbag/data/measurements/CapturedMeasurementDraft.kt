/*
 * Holds one captured measurement and its optional device details; any field that is not set falls
 * back to its default.
 */
package com.bralatix.healthbag.data.measurements

import java.util.UUID

/**
 * Each new instance built without externalSessionId gets a fresh random UUID, while copy() keeps
 * the existing one.
 */
data class CapturedMeasurementDraft(
    val capturedAt: String,
    val values: List<MeasurementCaptureValueRequest>,
    val deviceVendor: String? = null,
    val deviceModel: String? = null,
    val deviceIdentifier: String? = null,
    val firmwareVersion: String? = null,
    val parserVersion: String? = null,
    val parsingStatus: String = "pending",
    val rawPayload: Map<String, String> = emptyMap(),
    val mobileParsedPayload: Map<String, String> = emptyMap(),
    val externalSessionId: String = UUID.randomUUID().toString(),
)
