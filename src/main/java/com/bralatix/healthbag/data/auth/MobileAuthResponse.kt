/*
 * Serializable pair of access and session tokens, read from snake_case JSON keys.
 */
package com.bralatix.healthbag.data.auth

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class MobileAuthResponse(
    @SerialName("access_token") val accessToken: String,
    @SerialName("session_token") val sessionToken: String,
)
