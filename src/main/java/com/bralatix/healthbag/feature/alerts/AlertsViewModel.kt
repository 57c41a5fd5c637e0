/*
 * Maps the shared NotificationCenter state into AlertsUiState for the alerts screen and forwards
 * user actions back to the center. The state is collected in viewModelScope, so the mapping stops
 * when the view model is cleared. One refresh is triggered at construction.
 */
package com.bralatix.healthbag.feature.alerts

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.bralatix.healthbag.data.notifications.NotificationCenter
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch

class AlertsViewModel(
    private val notificationCenter: NotificationCenter,
) : ViewModel() {

    private val _uiState = MutableStateFlow(AlertsUiState())
    val uiState: StateFlow<AlertsUiState> = _uiState.asStateFlow()

    init {
        notificationCenter.state
            .onEach { s ->
                _uiState.value = AlertsUiState(
                    isLoading = s.isLoading,
                    items = s.items,
                    errorMessage = s.error,
                )
            }
            .launchIn(viewModelScope)

        notificationCenter.refreshAll()
    }

    fun load() {
        notificationCenter.refreshAll()
    }

    fun markRead(id: Int) {
        notificationCenter.markRead(id)
    }

    fun markAllRead() {
        // Runs in viewModelScope, so the call is cancelled if the view model is cleared before it
        // finishes.
        viewModelScope.launch {
            notificationCenter.markAllRead()
        }
    }

    companion object {
        /**
         * Builds this view model with the given center for whatever class is requested, since it
         * has no no-argument constructor.
         */
        fun factory(notificationCenter: NotificationCenter): ViewModelProvider.Factory =
            object : ViewModelProvider.Factory {
                override fun <T : ViewModel> create(modelClass: Class<T>): T {
                    @Suppress("UNCHECKED_CAST")
                    return AlertsViewModel(notificationCenter) as T
                }
            }
    }
}
