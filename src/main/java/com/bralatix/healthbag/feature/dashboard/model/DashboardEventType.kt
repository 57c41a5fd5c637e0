/*
 * Lists the five kinds of event a DashboardEventUi can have.
 */
package com.bralatix.healthbag.feature.dashboard.model

enum class DashboardEventType { Measurement, Medication, Alert, Consultation, Recommendation }
