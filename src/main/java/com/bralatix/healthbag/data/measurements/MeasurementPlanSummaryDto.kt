/*
 * Serializable plan summary. The id, status and metric group id are required, and the group id is
 * read from the metric_group key; title and description may be null.
 */
package com.bralatix.healthbag.data.measurements

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class MeasurementPlanSummaryDto(
    val id: Int,
    val title: String? = null,
    val description: String? = null,
    val status: String,
    @SerialName("is_visible_to_patient") val isVisibleToPatient: Boolean = true,
    @SerialName("metric_group") val metricGroupId: Int,
    @SerialName("metric_group_name") val metricGroupName: String = "",
)
