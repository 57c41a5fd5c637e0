/*
 * Holds one measurement screen's decoded payload: metric metadata, scale and anchor, chart points,
 * influences, latest and listed entries, and an add flag.
 */
package com.bralatix.healthbag.data.measurements

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Missing lists decode as empty, latest_measurement as null and can_add_measurement as true, but
 * metric, scale and anchor have no defaults and must be present.
 */
@Serializable
data class MeasurementScreenDto(
    val metric: MeasurementMetricMetaDto,
    val scale: String,
    val anchor: String,
    @SerialName("chart_points")
    val chartPoints: List<MeasurementChartPointDto> = emptyList(),
    val influences: List<MeasurementInfluenceDto> = emptyList(),
    @SerialName("latest_measurement")
    val latestMeasurement: MeasurementListItemDto? = null,
    val measurements: List<MeasurementListItemDto> = emptyList(),
    @SerialName("can_add_measurement")
    val canAddMeasurement: Boolean = true,
)
