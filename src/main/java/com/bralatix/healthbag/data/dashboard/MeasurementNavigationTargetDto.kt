/*
 * Describes a JSON navigation target, mapping snake_case group_id and primary_metric_id keys onto
 * Kotlin properties.
 */
package com.bralatix.healthbag.data.dashboard

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class MeasurementNavigationTargetDto(
    val kind: String,
    @SerialName("group_id")
    val groupId: Int,
    @SerialName("primary_metric_id")
    val primaryMetricId: Int,
)
