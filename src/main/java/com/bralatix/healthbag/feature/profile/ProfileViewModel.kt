/*
 * Keeps the profile screen state in a StateFlow that the UI can only read, and fills it from the
 * repository. Construction starts the first load, and loadProfile can be called again to reload.
 * Each load first marks the state as loading, then awaits loadProfileHome and swaps in a whole new
 * state holding either the data or the error message. The companion factory lets a
 * ViewModelProvider build this model with a given repository.
 */
package com.bralatix.healthbag.feature.profile

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.bralatix.healthbag.core.common.Resource
import com.bralatix.healthbag.data.profile.ProfileRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class ProfileViewModel(
    private val profileRepository: ProfileRepository
) : ViewModel() {

    private val _uiState = MutableStateFlow(ProfileUiState())
    val uiState: StateFlow<ProfileUiState> = _uiState.asStateFlow()

    init {
        loadProfile()
    }

    fun loadProfile() {
        viewModelScope.launch {
            // copy keeps previously loaded data on screen while the reload runs.
            _uiState.value = _uiState.value.copy(isLoading = true, errorMessage = null)
            when (val result = profileRepository.loadProfileHome()) {
                is Resource.Success -> {
                    // This builds a new state instead of using copy, so a success clears any
                    // earlier error and an error (below) drops earlier data.
                    _uiState.value = ProfileUiState(
                        isLoading = false,
                        data = result.data
                    )
                }

                is Resource.Error -> {
                    _uiState.value = ProfileUiState(
                        isLoading = false,
                        errorMessage = result.message
                    )
                }

                // A Loading result leaves isLoading true.
                Resource.Loading -> Unit
            }
        }
    }

    companion object {
        fun factory(profileRepository: ProfileRepository): ViewModelProvider.Factory {
            return object : ViewModelProvider.Factory {
                override fun <T : ViewModel> create(modelClass: Class<T>): T {
                    @Suppress("UNCHECKED_CAST")
                    return ProfileViewModel(profileRepository) as T
                }
            }
        }
    }
}
