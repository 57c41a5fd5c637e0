/*
 * Snapshot of the alerts screen. A fresh instance starts as loading, empty and error-free.
 */
package com.bralatix.healthbag.feature.alerts

import com.bralatix.healthbag.data.notifications.NotificationDto

data class AlertsUiState(
    val isLoading: Boolean = true,
    val items: List<NotificationDto> = emptyList(),
    val errorMessage: String? = null,
)
