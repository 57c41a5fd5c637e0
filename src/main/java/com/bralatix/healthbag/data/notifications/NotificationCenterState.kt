package com.bralatix.healthbag.data.notifications

data class NotificationCenterState(
  val isLoading: Boolean = false,
  val items: List<NotificationDto> = emptyList(),
  val unreadCount: Int = 0,
  val isRealtime: Boolean = false,
  val error: String? = null,
)
