/*
 * Two actions on a medication: taking it or postponing it.
 */
package com.bralatix.healthbag.feature.dashboard.model

enum class MedicationAction { Take, Postpone }
