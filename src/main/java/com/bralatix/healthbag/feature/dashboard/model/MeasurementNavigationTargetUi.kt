/*
 * The navigation target a DashboardEventUi may carry: a kind plus two integer ids.
 */
package com.bralatix.healthbag.feature.dashboard.model

data class MeasurementNavigationTargetUi(
    val kind: String,
    val groupId: Int,
    val primaryMetricId: Int,
)
