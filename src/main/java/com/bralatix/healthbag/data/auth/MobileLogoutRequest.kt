/*
 * Serializable logout body with a session token and a device id, both under snake_case keys.
 */
package com.bralatix.healthbag.data.auth

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class MobileLogoutRequest(
    @SerialName("session_token") val sessionToken: String,
    @SerialName("device_id") val deviceId: String,
)
