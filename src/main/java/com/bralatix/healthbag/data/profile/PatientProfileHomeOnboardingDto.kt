/*
 * Carries a patient's home onboarding flags and next step, mapped by kotlinx.serialization from
 * snake_case JSON keys.
 */
package com.bralatix.healthbag.data.profile

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so absent keys decode as false flags and a next step of "app".
 */
@Serializable
data class PatientProfileHomeOnboardingDto(
    @SerialName("is_devices_onboarding_completed")
    val isDevicesOnboardingCompleted: Boolean = false,

    @SerialName("is_anamnesis_completed")
    val isAnamnesisCompleted: Boolean = false,

    @SerialName("can_enter_app")
    val canEnterApp: Boolean = false,

    @SerialName("next_step")
    val nextStep: String = "app"
)
