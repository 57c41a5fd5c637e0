/*
 * Serializable item with one title that defaults to empty when the key is absent.
 */
package com.bralatix.healthbag.data.measurements

import kotlinx.serialization.Serializable

@Serializable
data class MeasurementInfluenceDto(
    val title: String = "",
)
