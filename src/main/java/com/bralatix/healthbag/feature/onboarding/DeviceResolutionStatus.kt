/*
 * How a listed device ended up during onboarding: waiting, connected or skipped.
 */
package com.bralatix.healthbag.feature.onboarding

enum class DeviceResolutionStatus {
    PENDING,
    CONNECTED,
    SKIPPED,
}
