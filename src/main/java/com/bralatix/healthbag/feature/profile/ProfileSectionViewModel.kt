/*
 * Drives one profile section screen: the ViewModel is bound to a single ProfileSection and exposes
 * a ProfileSectionUiState flow for the UI to observe. Construction triggers load(), which first
 * publishes a loading state. It then calls the repository method matching the section and turns
 * the returned Resource into either a typed ProfileSectionContent variant or an error message. The
 * surveys section is filled from ProfileSurveyLinks without a repository call. The companion
 * factory captures the repository and section so the framework can create the ViewModel with these
 * arguments.
 */
package com.bralatix.healthbag.feature.profile

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.bralatix.healthbag.core.common.Resource
import com.bralatix.healthbag.data.profile.ProfileRepository
import com.bralatix.healthbag.feature.profile.model.ProfileSurveyLinks
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * section is fixed for the ViewModel's lifetime, so every emitted state carries section.title and
 * load() only ever fetches that one section.
 */
class ProfileSectionViewModel(
    private val profileRepository: ProfileRepository,
    private val section: ProfileSection,
) : ViewModel() {

    private val _uiState = MutableStateFlow(
        ProfileSectionUiState(
            title = section.title,
            isLoading = true,
        ),
    )
    /**
     * Read-only view for observers; only this class writes through _uiState.
     */
    val uiState: StateFlow<ProfileSectionUiState> = _uiState.asStateFlow()

    /**
     * Comes after _uiState because property initialisers and init blocks run in declaration order;
     * load() may write to the flow as soon as its coroutine starts.
     */
    init {
        load()
    }

    /**
     * Public, so it can be called again after an error; each call replaces the whole state,
     * dropping content or an error from the previous attempt.
     */
    fun load() {
        // The coroutine runs in viewModelScope and is cancelled when the ViewModel is cleared, so
        // a pending repository call does not outlive the screen.
        viewModelScope.launch {
            // Resets to loading and clears any earlier error before the request; on the first call
            // this repeats the initial state, and on later calls it makes a retry show progress
            // again.
            _uiState.value = ProfileSectionUiState(title = section.title, isLoading = true, errorMessage = null)
            when (section) {
                // Each repository branch follows the same pattern: Success wraps result.data in
                // the matching content variant, Error keeps result.message with isLoading false,
                // and Loading leaves the state above untouched. For example, Error with message
                // "timeout" yields the section title, isLoading false and errorMessage "timeout".
                ProfileSection.RECOMMENDATIONS -> when (val result = profileRepository.loadRecommendationsSection()) {
                    is Resource.Loading -> Unit
                    is Resource.Success -> _uiState.value = ProfileSectionUiState(
                        title = section.title,
                        isLoading = false,
                        content = ProfileSectionContent.Recommendations(result.data),
                    )
                    is Resource.Error -> _uiState.value = ProfileSectionUiState(
                        title = section.title,
                        isLoading = false,
                        errorMessage = result.message,
                    )
                }
                ProfileSection.CURRENT_DISEASE -> when (val result = profileRepository.loadCurrentDiseaseSection()) {
                    is Resource.Loading -> Unit
                    is Resource.Success -> _uiState.value = ProfileSectionUiState(
                        title = section.title,
                        isLoading = false,
                        content = ProfileSectionContent.CurrentDisease(result.data),
                    )
                    is Resource.Error -> _uiState.value = ProfileSectionUiState(
                        title = section.title,
                        isLoading = false,
                        errorMessage = result.message,
                    )
                }
                ProfileSection.ANAMNESIS -> when (val result = profileRepository.loadAnamnesisSection()) {
                    is Resource.Loading -> Unit
                    is Resource.Success -> _uiState.value = ProfileSectionUiState(
                        title = section.title,
                        isLoading = false,
                        content = ProfileSectionContent.Anamnesis(result.data),
                    )
                    is Resource.Error -> _uiState.value = ProfileSectionUiState(
                        title = section.title,
                        isLoading = false,
                        errorMessage = result.message,
                    )
                }
                // Survey links come from ProfileSurveyLinks, so this branch has no error path and
                // completes right after the loading reset.
                ProfileSection.SURVEYS -> {
                    _uiState.value = ProfileSectionUiState(
                        title = section.title,
                        isLoading = false,
                        content = ProfileSectionContent.Surveys(ProfileSurveyLinks.profileSurveys()),
                    )
                }
                ProfileSection.PERSONAL_DATA -> when (val result = profileRepository.loadPersonalData()) {
                    is Resource.Loading -> Unit
                    is Resource.Success -> _uiState.value = ProfileSectionUiState(
                        title = section.title,
                        isLoading = false,
                        content = ProfileSectionContent.PersonalData(result.data),
                    )
                    is Resource.Error -> _uiState.value = ProfileSectionUiState(
                        title = section.title,
                        isLoading = false,
                        errorMessage = result.message,
                    )
                }
                ProfileSection.CONTACTS -> when (val result = profileRepository.loadContacts()) {
                    is Resource.Loading -> Unit
                    is Resource.Success -> _uiState.value = ProfileSectionUiState(
                        title = section.title,
                        isLoading = false,
                        content = ProfileSectionContent.Contacts(result.data),
                    )
                    is Resource.Error -> _uiState.value = ProfileSectionUiState(
                        title = section.title,
                        isLoading = false,
                        errorMessage = result.message,
                    )
                }
                ProfileSection.MEASUREMENT_GUIDE -> when (val result = profileRepository.loadMeasurementGuides()) {
                    is Resource.Loading -> Unit
                    is Resource.Success -> _uiState.value = ProfileSectionUiState(
                        title = section.title,
                        isLoading = false,
                        content = ProfileSectionContent.MeasurementGuides(result.data),
                    )
                    is Resource.Error -> _uiState.value = ProfileSectionUiState(
                        title = section.title,
                        isLoading = false,
                        errorMessage = result.message,
                    )
                }
                ProfileSection.DEVICES -> when (val result = profileRepository.loadDevices()) {
                    is Resource.Loading -> Unit
                    is Resource.Success -> _uiState.value = ProfileSectionUiState(
                        title = section.title,
                        isLoading = false,
                        content = ProfileSectionContent.Devices(result.data),
                    )
                    is Resource.Error -> _uiState.value = ProfileSectionUiState(
                        title = section.title,
                        isLoading = false,
                        errorMessage = result.message,
                    )
                }
            }
        }
    }

    companion object {
        /**
         * Needed because the default provider cannot pass constructor arguments; modelClass is
         * ignored, so any requested class gets a ProfileSectionViewModel for the captured section.
         */
        fun factory(
            profileRepository: ProfileRepository,
            section: ProfileSection,
        ): ViewModelProvider.Factory = object : ViewModelProvider.Factory {
            // The cast to T cannot be checked because T is erased at runtime; the annotation only
            // silences that warning.
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T {
                return ProfileSectionViewModel(profileRepository, section) as T
            }
        }
    }
}
