/*
 * Loads the patient's measurement groups into an observable UI state, once when the view model is
 * created and again on every call to load. Each run first marks the state as loading and clears
 * any error. It then either replaces the state with the loaded groups or keeps the earlier state
 * and adds the error message.
 */
package com.bralatix.healthbag.feature.measurements

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.bralatix.healthbag.core.common.Resource
import com.bralatix.healthbag.data.measurements.MeasurementRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class MeasurementsOverviewViewModel(
    private val repository: MeasurementRepository,
) : ViewModel() {

    private val _uiState = MutableStateFlow(MeasurementsOverviewUiState())
    val uiState: StateFlow<MeasurementsOverviewUiState> = _uiState.asStateFlow()

    init {
        load()
    }

    fun load() {
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(isLoading = true, errorMessage = null)
            // A success builds a fresh state, which drops any earlier error. An error copies the
            // current state, so groups from an earlier success stay visible. A Loading result
            // leaves the state unchanged.
            when (val result = repository.loadPatientMeasurementGroups()) {
                is Resource.Success -> _uiState.value = MeasurementsOverviewUiState(isLoading = false, groups = result.data)
                is Resource.Error -> _uiState.value = _uiState.value.copy(
                    isLoading = false,
                    errorMessage = result.message,
                )
                Resource.Loading -> Unit
            }
        }
    }

    companion object {
        /**
         * The factory ignores modelClass and casts unchecked, so it only suits requests for this
         * view model.
         */
        fun factory(repository: MeasurementRepository): ViewModelProvider.Factory =
            object : ViewModelProvider.Factory {
                @Suppress("UNCHECKED_CAST")
                override fun <T : ViewModel> create(modelClass: Class<T>): T =
                    MeasurementsOverviewViewModel(repository) as T
            }
    }
}
