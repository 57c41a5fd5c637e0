/*
 * Passes the view model and the two-id measurement-details callback straight to CalendarScreen,
 * adding no state or logic.
 */
package com.bralatix.healthbag.feature.calendar

import androidx.compose.runtime.Composable

@Composable
fun CalendarRoute(
    viewModel: CalendarViewModel,
    onOpenMeasurementDetails: (Int?, Int?) -> Unit
) {
    CalendarScreen(
        viewModel = viewModel,
        onOpenMeasurementDetails = onOpenMeasurementDetails
    )
}
