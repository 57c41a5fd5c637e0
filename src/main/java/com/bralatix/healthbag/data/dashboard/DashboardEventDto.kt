/*
 * Holds one dashboard event decoded from JSON, with display text, an optional value and unit,
 * optional status fields and an optional navigation target.
 */
package com.bralatix.healthbag.data.dashboard

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Decoding fails if id, type, title or subtitle is absent, while each nullable field becomes null
 * when its snake_case key is missing.
 */
@Serializable
data class DashboardEventDto(
    val id: String,
    val type: String,
    @SerialName("occurred_at") val occurredAt: String? = null,
    val title: String,
    val subtitle: String,
    val value: String? = null,
    val unit: String? = null,
    @SerialName("measurement_status") val measurementStatus: String? = null,
    @SerialName("medication_status") val medicationStatus: String? = null,
    @SerialName("alert_severity") val alertSeverity: String? = null,
    @SerialName("recommendation_category") val recommendationCategory: String? = null,
    @SerialName("navigation_target") val navigationTarget: MeasurementNavigationTargetDto? = null
)
