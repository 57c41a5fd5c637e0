/*
 * Overview screen state that starts out loading, with an empty group list and no error message.
 */
package com.bralatix.healthbag.feature.measurements

import com.bralatix.healthbag.data.measurements.PatientMeasurementGroup

data class MeasurementsOverviewUiState(
    val isLoading: Boolean = true,
    val groups: List<PatientMeasurementGroup> = emptyList(),
    val errorMessage: String? = null,
)
