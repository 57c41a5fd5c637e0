package com.bralatix.healthbag.feature.splash

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.bralatix.healthbag.core.common.AppConstants
import com.bralatix.healthbag.data.auth.AuthRepository
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

enum class SplashDestination { Onboarding, Login }

class SplashViewModel(
    private val authRepository: AuthRepository,
) : ViewModel() {

    private val _destination = MutableStateFlow<SplashDestination?>(null)
    val destination: StateFlow<SplashDestination?> = _destination.asStateFlow()

    /**
     * The session is restored while the splash shows, and the splash stays at least
     * SPLASH_MIN_DURATION_MS.
     */
    init {
        viewModelScope.launch {
            val restored = async { authRepository.bootstrapSession() }
            delay(AppConstants.SPLASH_MIN_DURATION_MS)
            _destination.value = if (restored.await()) SplashDestination.Onboarding else SplashDestination.Login
        }
    }

    companion object {
        fun factory(authRepository: AuthRepository): ViewModelProvider.Factory =
            object : ViewModelProvider.Factory {
                override fun <T : ViewModel> create(modelClass: Class<T>): T {
                    @Suppress("UNCHECKED_CAST")
                    return SplashViewModel(authRepository) as T
                }
            }
    }
}
