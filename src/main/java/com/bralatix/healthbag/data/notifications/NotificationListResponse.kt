/*
 * Decodes one page of notifications; every field has a default, so absent keys give an empty page.
 */
package com.bralatix.healthbag.data.notifications

import kotlinx.serialization.Serializable

@Serializable
data class NotificationListResponse(
    val count: Int = 0,
    val next: String? = null,
    val previous: String? = null,
    val results: List<NotificationDto> = emptyList(),
)
