package com.bralatix.healthbag.data.notifications

data class NotificationCenterState(
  val isLoading: Boolean = false,
  val items: List<NotificationDto> = emptyList(),
  val unreadCount: Int = 0,
  val isSocketConnected: Boolean = false,
  val errorMessage: String? = null,
)
