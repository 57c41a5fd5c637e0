/*
 * Holds the unread notification count, decoded from the JSON field unread_count.
 */
package com.bralatix.healthbag.data.notifications

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class NotificationUnreadCountDto(
    @SerialName("unread_count") val unreadCount: Int,
)
