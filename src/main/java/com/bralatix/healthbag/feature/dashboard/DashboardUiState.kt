/*
 * Holds one immutable snapshot the dashboard screen renders: loading flags, greeting name, day
 * strip, the selected day's events, rehab-case flag and an optional error message.
 */
package com.bralatix.healthbag.feature.dashboard

import com.bralatix.healthbag.feature.dashboard.model.DashboardEventUi
import com.bralatix.healthbag.feature.dashboard.model.DayTileUi

data class DashboardUiState(
    val isInitialLoading: Boolean = true,
    val isDayLoading: Boolean = false,
    val firstName: String = "Пациент",
    val selectedDate: String? = null,
    val days: List<DayTileUi> = emptyList(),
    val events: List<DashboardEventUi> = emptyList(),
    val hasCurrentRehabCase: Boolean = false,
    val errorMessage: String? = null,
)
