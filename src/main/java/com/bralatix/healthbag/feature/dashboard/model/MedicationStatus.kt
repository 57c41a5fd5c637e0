/*
 * Lists the five states a DashboardEventUi's medicationStatus can hold.
 */
package com.bralatix.healthbag.feature.dashboard.model

enum class MedicationStatus { Pending, Taken, Missed, Postponed, Cancelled }
