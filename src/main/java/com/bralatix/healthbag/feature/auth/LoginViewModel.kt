/*
 * Holds the login form state in a StateFlow and signs in through AuthRepository. Field edits copy
 * the state and clear any error. login marks the state as loading, calls the repository on
 * viewModelScope, and then sets either isSignedIn or the error message. The factory lets the
 * screen build the view model with the repository passed in.
 */
package com.bralatix.healthbag.feature.auth

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.bralatix.healthbag.core.common.Resource
import com.bralatix.healthbag.data.auth.AuthRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class LoginViewModel(
    private val authRepository: AuthRepository,
) : ViewModel() {

    private val _uiState = MutableStateFlow(LoginUiState())
    val uiState: StateFlow<LoginUiState> = _uiState.asStateFlow()

    fun onEmailChange(value: String) {
        _uiState.value = _uiState.value.copy(email = value, errorMessage = null)
    }

    fun onPasswordChange(value: String) {
        _uiState.value = _uiState.value.copy(password = value, errorMessage = null)
    }

    fun login() {
        val state = _uiState.value
        // Taps while a request is in flight return here, so a double tap does not start a second
        // login.
        if (state.isLoading) return
        _uiState.value = state.copy(isLoading = true, errorMessage = null)
        viewModelScope.launch {
            // Uses the snapshot taken before launch. The email is trimmed, but the password is
            // sent exactly as typed.
            when (val result = authRepository.login(state.email.trim(), state.password)) {
                is Resource.Success -> {
                    // me() records the user id that questionnaires send, as after a restored
                    // session.
                    authRepository.me()
                    // Reads _uiState again instead of the snapshot, so field edits made during the
                    // request are kept.
                    _uiState.value = _uiState.value.copy(isLoading = false, isSignedIn = true)
                }
                is Resource.Error -> _uiState.value = _uiState.value.copy(isLoading = false, errorMessage = result.message)
                Resource.Loading -> Unit
            }
        }
    }

    companion object {
        fun factory(authRepository: AuthRepository): ViewModelProvider.Factory =
            object : ViewModelProvider.Factory {
                override fun <T : ViewModel> create(modelClass: Class<T>): T {
                    @Suppress("UNCHECKED_CAST")
                    return LoginViewModel(authRepository) as T
                }
            }
    }
}
