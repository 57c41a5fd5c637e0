/*
 * Names the three kinds of entry an agenda row can hold.
 */
package com.bralatix.healthbag.feature.calendar

enum class CalendarAgendaType {
    Consultation,
    Medication,
    Measurement
}
