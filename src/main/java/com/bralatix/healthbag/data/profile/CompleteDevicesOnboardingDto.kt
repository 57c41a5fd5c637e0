/*
 * Wraps one is_completed flag, which defaults to false when the key is absent.
 */
package com.bralatix.healthbag.data.profile

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CompleteDevicesOnboardingDto(
    @SerialName("is_completed") val isCompleted: Boolean = false
)
