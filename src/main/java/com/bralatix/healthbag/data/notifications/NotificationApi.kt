/*
 * Retrofit endpoints for the current user's notifications: listing them, optionally filtered by
 * read state, counting unread ones, and marking one or all as read.
 */
package com.bralatix.healthbag.data.notifications

import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface NotificationApi {
    /**
     * A null unread value leaves the query parameter out, so the list is not filtered.
     */
    @GET("api/v1/notifications/my/")
    suspend fun myNotifications(@Query("unread") unread: Boolean? = null): NotificationListResponse

    @GET("api/v1/notifications/my/unread-count/")
    suspend fun unreadCount(): NotificationUnreadCountDto

    /**
     * The id fills the {id} path segment, and the updated notification is returned.
     */
    @POST("api/v1/notifications/my/{id}/read/")
    suspend fun markRead(@Path("id") id: Int): NotificationDto

    @POST("api/v1/notifications/my/read-all/")
    suspend fun markAllRead(): NotificationReadAllDto
}
