/*
 * Holds one section screen's state; the defaults describe loading, with no content and no error
 * yet.
 */
package com.bralatix.healthbag.feature.profile

data class ProfileSectionUiState(
    val title: String = "",
    val isLoading: Boolean = true,
    val content: ProfileSectionContent? = null,
    val errorMessage: String? = null
)
