/*
 * One device row of the onboarding list, identified by id and carrying its status.
 */
package com.bralatix.healthbag.feature.onboarding

data class DeviceOnboardingItemUi(
    val id: Int,
    val title: String,
    val subtitle: String,
    val status: DeviceResolutionStatus = DeviceResolutionStatus.PENDING,
)
