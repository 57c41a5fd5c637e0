package com.bralatix.healthbag.feature.profile

import com.bralatix.healthbag.data.profile.PatientProfileHomeDto

/** UI-состояние экрана «Профиль». */
data class ProfileUiState(
    val isLoading: Boolean = true,
    val data: PatientProfileHomeDto? = null,
    val errorMessage: String? = null,
)
