/*
 * Holds one dashboard event ready to display: id, type, title and subtitle are required, and every
 * other field defaults to null.
 */
package com.bralatix.healthbag.feature.dashboard.model

data class DashboardEventUi(
    val id: String,
    val type: DashboardEventType,
    val occurredAt: String? = null,
    val title: String,
    val subtitle: String,
    val value: String? = null,
    val unit: String? = null,
    val measurementStatus: MeasurementStatus? = null,
    val medicationStatus: MedicationStatus? = null,
    val recommendationCategory: RecommendationCategory? = null,
    val navigationTarget: MeasurementNavigationTargetUi? = null,
)
