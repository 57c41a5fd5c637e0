/*
 * Holds one bookable consultation time, its display label and selection flag.
 */
package com.bralatix.healthbag.feature.calendar

data class ConsultationSlotUi(
    val startsAt: String,
    val label: String,
    val isSelected: Boolean
)
