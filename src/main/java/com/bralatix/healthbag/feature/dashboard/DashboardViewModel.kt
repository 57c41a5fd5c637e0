/*
 * Loads a day's dashboard data from the repository, converts its DTOs into UI models, and
 * publishes the result as one state flow. A load starts when the view model is created and again
 * whenever a different day is picked. A successful load replaces the whole state. A failure keeps
 * the old content and adds an error message. Medication actions change only the local events list,
 * and logout hands off to the auth repository before calling back.
 */
package com.bralatix.healthbag.feature.dashboard

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.bralatix.healthbag.core.common.Resource
import com.bralatix.healthbag.data.auth.AuthRepository
import com.bralatix.healthbag.data.dashboard.DashboardDayDto
import com.bralatix.healthbag.data.dashboard.DashboardEventDto
import com.bralatix.healthbag.data.dashboard.DashboardHomeDto
import com.bralatix.healthbag.data.dashboard.DashboardRepository
import com.bralatix.healthbag.feature.dashboard.model.DashboardEventType
import com.bralatix.healthbag.feature.dashboard.model.DashboardEventUi
import com.bralatix.healthbag.feature.dashboard.model.DayTileUi
import com.bralatix.healthbag.feature.dashboard.model.MeasurementNavigationTargetUi
import com.bralatix.healthbag.feature.dashboard.model.MeasurementStatus
import com.bralatix.healthbag.feature.dashboard.model.MedicationAction
import com.bralatix.healthbag.feature.dashboard.model.MedicationStatus
import com.bralatix.healthbag.feature.dashboard.model.RecommendationCategory
import com.bralatix.healthbag.feature.dashboard.model.markerCodesToColors
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class DashboardViewModel(
    private val authRepository: AuthRepository,
    private val dashboardRepository: DashboardRepository,
) : ViewModel() {

    /**
     * Every update assigns a fresh copy, so observers of uiState receive a whole snapshot.
     */
    private val _uiState = MutableStateFlow(DashboardUiState())
    val uiState: StateFlow<DashboardUiState> = _uiState.asStateFlow()

    init {
        loadDashboard()
    }

    fun loadDashboard(date: String? = null) {
        // Chooses which spinner to show. On the first call both lists are empty, so
        // isInitialLoading is true. Once either list has content, later calls set isDayLoading
        // instead and the existing content stays visible.
        val hasExistingContent = _uiState.value.days.isNotEmpty() || _uiState.value.events.isNotEmpty()

        viewModelScope.launch {
            // Clears any earlier error so a retry does not show a stale message while it loads.
            _uiState.value = _uiState.value.copy(
                isInitialLoading = !hasExistingContent,
                isDayLoading = hasExistingContent,
                errorMessage = null,
            )

            when (val result = dashboardRepository.loadDashboard(date)) {
                is Resource.Success -> {
                    // Rebuilds the state entirely from the response, so days, events, name and
                    // selectedDate all come from it and both flags end false.
                    _uiState.value = result.data.toUiState(
                        isInitialLoading = false,
                        isDayLoading = false,
                    )
                }

                is Resource.Error -> {
                    // Keeps the previous days and events and only stops loading and sets the
                    // message.
                    _uiState.value = _uiState.value.copy(
                        isInitialLoading = false,
                        isDayLoading = false,
                        errorMessage = result.message,
                    )
                }

                Resource.Loading -> Unit
            }
        }
    }

    fun onDaySelected(date: String) {
        // Ignores a tap on the day that is already selected, and any tap while isDayLoading is
        // set.
        if (_uiState.value.selectedDate == date || _uiState.value.isDayLoading) return
        loadDashboard(date)
    }

    /**
     * Only the event with a matching id and Medication type changes, and an unknown id leaves the
     * list as it was. Nothing is sent to the repository, so the next successful load replaces this
     * status with the repository's value.
     */
    fun applyMedicationAction(eventId: String, action: MedicationAction) {
        _uiState.value = _uiState.value.copy(
            events = _uiState.value.events.map { event ->
                if (event.id != eventId || event.type != DashboardEventType.Medication) {
                    event
                } else {
                    event.copy(
                        medicationStatus = when (action) {
                            MedicationAction.Take -> MedicationStatus.Taken
                            MedicationAction.Postpone -> MedicationStatus.Postponed
                        },
                    )
                }
            },
        )
    }

    /**
     * onLoggedOut runs on viewModelScope only after logout() returns.
     */
    fun logout(onLoggedOut: () -> Unit) {
        viewModelScope.launch {
            authRepository.logout()
            onLoggedOut()
        }
    }

    /**
     * Takes the loading flags from the caller. A blank first name falls back to the same default
     * that DashboardUiState uses.
     */
    private fun DashboardHomeDto.toUiState(
        isInitialLoading: Boolean,
        isDayLoading: Boolean,
    ): DashboardUiState {
        return DashboardUiState(
            isInitialLoading = isInitialLoading,
            isDayLoading = isDayLoading,
            firstName = firstName.ifBlank { "Пациент" },
            selectedDate = selectedDate,
            days = days.map { it.toUi() },
            events = events.map { it.toUi() },
            hasCurrentRehabCase = hasCurrentRehabCase,
            errorMessage = null,
        )
    }

    /**
     * Converts marker codes to colors with markerCodesToColors. The isSelected flag comes from the
     * response, not from this view model.
     */
    private fun DashboardDayDto.toUi(): DayTileUi {
        return DayTileUi(
            isoDate = date,
            dayShort = dayShort,
            dayNumber = dayNumber,
            markers = markerCodesToColors(markerCodes),
            isSelected = isSelected,
        )
    }

    /**
     * Maps string codes to enums and never fails on an unrecognised code; it uses a fallback
     * instead. For example, type "lab" becomes Alert, an unknown measurement status becomes
     * Normal, an unknown medication status becomes Pending and an unknown category becomes Other.
     */
    private fun DashboardEventDto.toUi(): DashboardEventUi {
        return DashboardEventUi(
            id = id,
            type = when (type) {
                "measurement" -> DashboardEventType.Measurement
                "consultation" -> DashboardEventType.Consultation
                "recommendation" -> DashboardEventType.Recommendation
                "medication" -> DashboardEventType.Medication
                "alert" -> DashboardEventType.Alert
                else -> DashboardEventType.Alert
            },
            occurredAt = occurredAt,
            title = title,
            subtitle = subtitle,
            value = value,
            unit = unit,
            measurementStatus = when (measurementStatus) {
                "normal" -> MeasurementStatus.Normal
                "warning" -> MeasurementStatus.Warning
                "critical" -> MeasurementStatus.Critical
                "missed" -> MeasurementStatus.Missed
                "scheduled" -> MeasurementStatus.Scheduled
                "postponed" -> MeasurementStatus.Postponed
                else -> MeasurementStatus.Normal
            },
            medicationStatus = when (medicationStatus) {
                "pending" -> MedicationStatus.Pending
                "taken" -> MedicationStatus.Taken
                "missed" -> MedicationStatus.Missed
                "postponed" -> MedicationStatus.Postponed
                "cancelled" -> MedicationStatus.Cancelled
                else -> MedicationStatus.Pending
            },
            recommendationCategory = when (recommendationCategory) {
                "measurement" -> RecommendationCategory.Measurement
                "lifestyle" -> RecommendationCategory.Lifestyle
                "nutrition" -> RecommendationCategory.Nutrition
                "visit" -> RecommendationCategory.Visit
                "medication" -> RecommendationCategory.Medication
                "exercise" -> RecommendationCategory.Exercise
                "other" -> RecommendationCategory.Other
                else -> RecommendationCategory.Other
            },
            navigationTarget = navigationTarget?.let {
                // Built only when the event has a navigation target; otherwise the field stays
                // null.
                MeasurementNavigationTargetUi(
                    kind = it.kind,
                    groupId = it.groupId,
                    primaryMetricId = it.primaryMetricId,
                )
            },
        )
    }

    companion object {
        /**
         * Passes both repositories to the constructor, because ViewModelProvider's default factory
         * needs a no-argument constructor.
         */
        fun factory(
            authRepository: AuthRepository,
            dashboardRepository: DashboardRepository,
        ): ViewModelProvider.Factory {
            return object : ViewModelProvider.Factory {
                @Suppress("UNCHECKED_CAST")
                override fun <T : ViewModel> create(modelClass: Class<T>): T {
                    // Returns a new DashboardViewModel whatever modelClass is requested, which is
                    // why the cast is unchecked.
                    return DashboardViewModel(
                        authRepository = authRepository,
                        dashboardRepository = dashboardRepository,
                    ) as T
                }
            }
        }
    }
}
