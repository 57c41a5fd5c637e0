/*
 * Messages the notification socket can deliver, either a new notification or a changed unread
 * counter.
 */
package com.bralatix.healthbag.data.notifications

sealed interface NotificationSocketEvent {
    data class NotificationCreated(
        val notification: NotificationDto,
        val unreadCount: Int?,
    ) : NotificationSocketEvent

    data class CounterUpdated(
        val unreadCount: Int,
    ) : NotificationSocketEvent
}
