/*
 * One queued capture request with its group, keyed by localId for removal; queuedAt is written to
 * JSON as queued_at.
 */
package com.bralatix.healthbag.data.measurements

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PendingMeasurementCaptureDto(
    val localId: String,
    val groupId: Int,
    val request: MeasurementCaptureRequest,
    @SerialName("queued_at") val queuedAt: String
)
