/*
 * Immutable snapshot of the login form; LoginViewModel replaces it with a copy on each change.
 */
package com.bralatix.healthbag.feature.auth

data class LoginUiState(
    val email: String = "",
    val password: String = "",
    val isLoading: Boolean = false,
    val errorMessage: String? = null,
    val isSignedIn: Boolean = false,
)
