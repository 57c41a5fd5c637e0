/*
 * Generic serializable page holding a count and a result list; both are empty by default.
 */
package com.bralatix.healthbag.data.measurements

import kotlinx.serialization.Serializable

@Serializable
data class MeasurementPageDto<T>(
    val count: Int = 0,
    val results: List<T> = emptyList(),
)
