/*
 * Holds the whole onboarding screen state in one immutable snapshot that the view model replaces
 * on each change. Answers and validation errors are keyed by question id. The two indices point
 * into devices and into the flattened question list.
 */
package com.bralatix.healthbag.feature.onboarding

import com.bralatix.healthbag.data.profile.AnamnesisQuestionnaireDto

data class OnboardingUiState(
    val isLoading: Boolean = true,
    val isSaving: Boolean = false,
    val step: OnboardingStep = OnboardingStep.LOADING,
    val devices: List<DeviceOnboardingItemUi> = emptyList(),
    val currentDeviceIndex: Int = 0,
    val anamnesis: AnamnesisQuestionnaireDto? = null,
    val answers: Map<Int, QuestionDraftUi> = emptyMap(),
    val anamnesisPageIndex: Int = 0,
    val validationErrors: Map<Int, String> = emptyMap(),
    val errorMessage: String? = null,
)
