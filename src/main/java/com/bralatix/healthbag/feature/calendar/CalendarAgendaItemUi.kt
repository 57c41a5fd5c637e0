/*
 * Holds the display text for one agenda row, plus optional measurement group and primary metric
 * ids.
 */
package com.bralatix.healthbag.feature.calendar

data class CalendarAgendaItemUi(
    val id: String,
    val type: CalendarAgendaType,
    val title: String,
    val subtitle: String,
    val timeLabel: String,
    val measurementGroupId: Int? = null,
    val primaryMetricId: Int? = null
)
