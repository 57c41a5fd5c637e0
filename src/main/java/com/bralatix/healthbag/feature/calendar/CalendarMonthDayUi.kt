/*
 * Describes one day cell in a month view, with its date, flags and per-type dot counts.
 */
package com.bralatix.healthbag.feature.calendar

import java.time.LocalDate

data class CalendarMonthDayUi(
    val date: LocalDate,
    val dayNumber: Int,
    val isCurrentMonth: Boolean,
    val isSelected: Boolean,
    val consultationDots: Int,
    val medicationDots: Int,
    val measurementDots: Int
)
