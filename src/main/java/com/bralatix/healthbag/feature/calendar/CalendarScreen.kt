/*
 * Switches the calendar between a spinner, the month view and the slot-booking view according to
 * CalendarViewModel's state. Each view's callbacks go straight to view-model methods; opening
 * measurement details is the only action passed up to the caller.
 */
package com.bralatix.healthbag.feature.calendar

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.bralatix.healthbag.feature.calendar.components.CalendarMonthContent
import com.bralatix.healthbag.feature.calendar.components.CalendarSlotsContent

@Composable
fun CalendarScreen(
    viewModel: CalendarViewModel,
    onOpenMeasurementDetails: (Int?, Int?) -> Unit,
) {
    val state by viewModel.uiState.collectAsState()
    // While the first load runs only the spinner is drawn; the early return skips the mode switch.
    if (state.isInitialLoading) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
        return
    }
    when (state.mode) {
        CalendarContentMode.Month -> CalendarMonthContent(
            state = state,
            onPreviousMonth = viewModel::onPreviousMonth,
            onNextMonth = viewModel::onNextMonth,
            onSelectDay = viewModel::onSelectDay,
            onBookConsultation = viewModel::openSlots,
            onOpenMeasurementDetails = onOpenMeasurementDetails,
        )
        // The lambda calls bookSelectedSlot with no arguments; the slots view supplies nothing to
        // it.
        CalendarContentMode.Slots -> CalendarSlotsContent(
            state = state,
            onBack = viewModel::backToMonth,
            onSelectSlot = viewModel::selectSlot,
            onBook = { viewModel.bookSelectedSlot() },
        )
    }
}
