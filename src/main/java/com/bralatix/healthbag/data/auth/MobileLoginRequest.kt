/*
 * Serializable login body carrying email, password and device details; the device and version
 * fields use snake_case JSON keys.
 */
package com.bralatix.healthbag.data.auth

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class MobileLoginRequest(
    val email: String,
    val password: String,
    @SerialName("device_id") val deviceId: String,
    @SerialName("device_name") val deviceName: String,
    @SerialName("device_platform") val devicePlatform: String,
    @SerialName("app_version") val appVersion: String,
)
