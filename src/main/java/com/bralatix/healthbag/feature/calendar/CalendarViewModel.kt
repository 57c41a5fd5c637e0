package com.bralatix.healthbag.feature.calendar

import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * LLLL is the standalone month form, so Russian titles use the nominative month name.
 */
private val MONTH_TITLE_FORMATTER: DateTimeFormatter =
    DateTimeFormatter.ofPattern("LLLL, yyyy", Locale("ru"))

private val DAY_TITLE_FORMATTER: DateTimeFormatter =
    DateTimeFormatter.ofPattern("d MMMM EE", Locale("ru"))

private fun LocalDate.toIso(): String = toString()
