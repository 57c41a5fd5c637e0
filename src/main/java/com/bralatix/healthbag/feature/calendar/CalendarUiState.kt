/*
 * Holds everything the calendar screen renders as one snapshot of read-only properties, which the
 * view model replaces with copies. Separate flags cover the first load, month, day, slot and
 * booking loading, and mode picks month or slot content.
 */
package com.bralatix.healthbag.feature.calendar

import java.time.LocalDate
import java.time.YearMonth

data class CalendarUiState(
    val isInitialLoading: Boolean = true,
    val isMonthLoading: Boolean = false,
    val isDayLoading: Boolean = false,
    val isSlotsLoading: Boolean = false,
    val isBooking: Boolean = false,
    val mode: CalendarContentMode = CalendarContentMode.Month,
    val visibleMonth: YearMonth = YearMonth.now(),
    val selectedDate: LocalDate = LocalDate.now(),
    val monthTitle: String = "",
    val selectedDayTitle: String = "",
    val monthDays: List<CalendarMonthDayUi> = emptyList(),
    val agendaItems: List<CalendarAgendaItemUi> = emptyList(),
    val canBookConsultation: Boolean = false,
    val slots: List<ConsultationSlotUi> = emptyList(),
    val curatorName: String = "",
    val errorMessage: String? = null
)
