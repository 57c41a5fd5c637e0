/*
 * Turns notification API calls into Resource results for callers and hands socket setup to
 * NotificationSocketManager. Each suspend method makes one API call, keeps only the field callers
 * need (the results list, the unread count or the updated count) and maps failures to
 * Resource.Error. openNotificationsSocket only forwards its callbacks, so socket events never pass
 * through Resource. The methods share no state and can be called in any order.
 */
package com.bralatix.healthbag.data.notifications

import com.bralatix.healthbag.core.common.Resource
import kotlinx.coroutines.CancellationException
import okhttp3.WebSocket

/**
 * Wraps the API so callers never see an exception but cancellation; every failure becomes
 * Resource.Error with a user-facing message and the cause.
 */
class NotificationRepository(
    private val api: NotificationApi,
    private val socketManager: NotificationSocketManager,
) {
    /**
     * unreadOnly is passed unchanged as the unread argument, so the default null sends no
     * preference of its own.
     */
    suspend fun loadNotifications(unreadOnly: Boolean? = null): Resource<List<NotificationDto>> {
        return try {
            Resource.Success(api.myNotifications(unread = unreadOnly).results)
        } catch (exception: CancellationException) {
            throw exception
        } catch (exception: Exception) {
            Resource.Error("Не удалось загрузить уведомления", exception)
        }
    }

    suspend fun loadUnreadCount(): Resource<Int> {
        return try {
            Resource.Success(api.unreadCount().unreadCount)
        } catch (exception: CancellationException) {
            throw exception
        } catch (exception: Exception) {
            Resource.Error("Не удалось загрузить счётчик уведомлений", exception)
        }
    }

    suspend fun markRead(id: Int): Resource<NotificationDto> {
        return try {
            Resource.Success(api.markRead(id))
        } catch (exception: CancellationException) {
            throw exception
        } catch (exception: Exception) {
            Resource.Error("Не удалось отметить уведомление как прочитанное", exception)
        }
    }

    suspend fun markAllRead(): Resource<Int> {
        return try {
            // The result is the updated count from the response, not the changed notifications.
            Resource.Success(api.markAllRead().updated)
        } catch (exception: CancellationException) {
            throw exception
        } catch (exception: Exception) {
            Resource.Error("Не удалось отметить уведомления как прочитанные", exception)
        }
    }

    fun openNotificationsSocket(
        onEvent: (NotificationSocketEvent) -> Unit,
        onFailure: ((Throwable) -> Unit)? = null,
        onClosed: (() -> Unit)? = null,
    ): WebSocket? {
        // When no access token is stored, this returns null and none of the callbacks is ever
        // called.
        return socketManager.connect(
            onEvent = onEvent,
            onFailure = onFailure,
            onClosed = onClosed,
        )
    }
}
