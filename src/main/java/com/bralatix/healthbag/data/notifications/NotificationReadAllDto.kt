/*
 * Holds the decoded updated count; with no default, a missing key fails decoding.
 */
package com.bralatix.healthbag.data.notifications

import kotlinx.serialization.Serializable

@Serializable
data class NotificationReadAllDto(
    val updated: Int,
)
