/*
 * Lists the six states a DashboardEventUi's measurementStatus can hold.
 */
package com.bralatix.healthbag.feature.dashboard.model

enum class MeasurementStatus { Scheduled, Postponed, Missed, Normal, Warning, Critical }
