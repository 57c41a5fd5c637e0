/*
 * Chooses between the two calendar content modes, Month and Slots.
 */
package com.bralatix.healthbag.feature.calendar

enum class CalendarContentMode {
    Month,
    Slots
}
