package com.bralatix.healthbag.data.notifications

import com.bralatix.healthbag.core.common.Resource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import okhttp3.WebSocket

class NotificationCenter(
    private val repository: NotificationRepository,
    private val localNotificationManager: LocalNotificationManager
) {
    /**
     * SupervisorJob keeps one failed request from cancelling the others, and Main.immediate keeps
     * all state writes on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    private val _state = MutableStateFlow(NotificationCenterState())
    val state: StateFlow<NotificationCenterState> = _state.asStateFlow()

    private var socket: WebSocket? = null
    private var reconnectJob: Job? = null
    private var isStarted = false

    /**
     * Runs once per session: repeated calls do nothing until stop() resets isStarted, and the
     * next call after it (a new sign-in) starts again.
     */
    fun ensureInitialized() {
        if (isStarted) return
        isStarted = true
        localNotificationManager.ensureChannel()
        refreshAll()
        connectSocket()
    }

    fun refreshAll() {
        scope.launch {
            _state.value = _state.value.copy(isLoading = true, error = null)
            val listResult = repository.loadNotifications()
            val unreadResult = repository.loadUnreadCount()

            // A failed load keeps the items already shown instead of clearing them.
            val items = when (listResult) {
                is Resource.Success -> listResult.data
                is Resource.Error -> _state.value.items
                Resource.Loading -> _state.value.items
            }

            val unreadCount = when (unreadResult) {
                is Resource.Success -> unreadResult.data
                is Resource.Error -> _state.value.unreadCount
                Resource.Loading -> _state.value.unreadCount
            }

            // Only one message is kept, and a list failure wins over a counter failure.
            val errorMessage = when {
                listResult is Resource.Error -> listResult.message
                unreadResult is Resource.Error -> unreadResult.message
                else -> null
            }

            _state.value = _state.value.copy(
                isLoading = false,
                items = items,
                unreadCount = unreadCount,
                error = errorMessage
            )
        }
    }

    fun markRead(id: Int) {
        // Unknown ids and already-read items return without a network call.
        val item = _state.value.items.firstOrNull { it.id == id } ?: return
        if (item.isRead) return

        scope.launch {
            when (val result = repository.markRead(id)) {
                is Resource.Success -> {
                    val updatedItems = _state.value.items.map {
                        if (it.id == id) result.data else it
                    }
                    // The unread count is recounted from the local list, e.g. 3 unread minus this
                    // one gives 2.
                    _state.value = _state.value.copy(
                        items = updatedItems,
                        unreadCount = updatedItems.count { item -> !item.isRead }.coerceAtLeast(0),
                        error = null
                    )
                }
                is Resource.Error -> {
                    _state.value = _state.value.copy(error = result.message)
                }
                Resource.Loading -> Unit
            }
        }
    }

    fun markAllRead() {
        // all() is true for an empty list, so no request is sent when there are no items.
        if (_state.value.items.all { it.isRead }) return
        scope.launch {
            when (val result = repository.markAllRead()) {
                is Resource.Success -> {
                    _state.value = _state.value.copy(
                        items = _state.value.items.map { it.copy(isRead = true) },
                        unreadCount = 0,
                        error = null
                    )
                }
                is Resource.Error -> {
                    _state.value = _state.value.copy(error = result.message)
                }
                Resource.Loading -> Unit
            }
        }
    }

    fun stop() {
        reconnectJob?.cancel()
        reconnectJob = null
        socket?.cancel()
        socket = null
        _state.value = _state.value.copy(isRealtime = false)
        isStarted = false
        // Running requests stop; the scope stays open for the next session's calls.
        scope.coroutineContext.cancelChildren()
    }

    private fun connectSocket() {
        reconnectJob?.cancel()
        socket?.cancel()

        socket = repository.openNotificationsSocket(
            onEvent = { event ->
                handleSocketEvent(event)
            },
            onFailure = {
                _state.value = _state.value.copy(
                    isRealtime = false,
                    error = "Не удалось удержать realtime-подключение уведомлений"
                )
            },
            onClosed = {
                _state.value = _state.value.copy(isRealtime = false)
            }
        )
        // isRealtime turns true once a socket object exists, before any event arrives; onFailure
        // or onClosed later set it back to false.
        _state.value = _state.value.copy(isRealtime = socket != null)
    }

    private fun handleSocketEvent(event: NotificationSocketEvent) {
        when (event) {
            is NotificationSocketEvent.CounterUpdated -> {
                _state.value = _state.value.copy(
                    unreadCount = event.unreadCount.coerceAtLeast(0),
                    isRealtime = true,
                    error = null
                )
            }
            is NotificationSocketEvent.NotificationCreated -> {
                val currentItems = _state.value.items
                // A repeated id replaces the item in place; a new one goes to the front.
                val hasSameId = currentItems.any { it.id == event.notification.id }
                val updatedItems = if (hasSameId) {
                    currentItems.map {
                        if (it.id == event.notification.id) event.notification else it
                    }
                } else {
                    listOf(event.notification) + currentItems
                }

                _state.value = _state.value.copy(
                    items = updatedItems,
                    unreadCount = (event.unreadCount ?: updatedItems.count { !it.isRead }).coerceAtLeast(0),
                    isRealtime = true,
                    error = null
                )

                // Only unread items raise a system notification, and a repeated event for one id
                // raises it again.
                if (!event.notification.isRead) {
                    localNotificationManager.showNotification(event.notification)
                }
            }
        }
    }
}
