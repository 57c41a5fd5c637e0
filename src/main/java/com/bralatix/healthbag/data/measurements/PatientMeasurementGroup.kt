/*
 * Immutable value naming a measurement group and its primary metric.
 */
package com.bralatix.healthbag.data.measurements

data class PatientMeasurementGroup(
    val groupId: Int,
    val primaryMetricId: Int,
    val name: String,
    val description: String
)
