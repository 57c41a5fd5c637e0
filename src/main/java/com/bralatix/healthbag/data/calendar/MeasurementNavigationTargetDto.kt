/*
 * Serializable navigation target holding a kind string and two ids, read from the snake_case JSON
 * keys group_id and primary_metric_id.
 */
package com.bralatix.healthbag.data.calendar

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class MeasurementNavigationTargetDto(
    val kind: String,
    @SerialName("group_id") val groupId: Int,
    @SerialName("primary_metric_id") val primaryMetricId: Int,
)
