/*
 * Serializable body holding a session token, device id and app version under snake_case JSON keys.
 */
package com.bralatix.healthbag.data.auth

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class MobileRefreshRequest(
    @SerialName("session_token") val sessionToken: String,
    @SerialName("device_id") val deviceId: String,
    @SerialName("app_version") val appVersion: String,
)
