/*
 * Holds one measurement group and its primary metric, decoded from snake_case JSON keys, with any
 * secondary metrics as a nested list.
 */
package com.bralatix.healthbag.data.measurements

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A payload that omits primary_metric_unit or secondary_metrics decodes with the default here, but
 * a missing field without a default makes decoding fail.
 */
@Serializable
data class MeasurementMetricMetaDto(
    @SerialName("group_id")
    val groupId: Int,
    @SerialName("group_code")
    val groupCode: String,
    @SerialName("group_name")
    val groupName: String,
    @SerialName("primary_metric_id")
    val primaryMetricId: Int,
    @SerialName("primary_metric_code")
    val primaryMetricCode: String,
    @SerialName("primary_metric_name")
    val primaryMetricName: String,
    @SerialName("primary_metric_unit")
    val primaryMetricUnit: String = "",
    @SerialName("secondary_metrics")
    val secondaryMetrics: List<MeasurementSecondaryMetricDto> = emptyList(),
)
