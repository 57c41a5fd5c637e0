/*
 * Renders the sign-in form from LoginViewModel's state and sends every edit and the login tap back
 * to it as events. The screen keeps no state of its own: the fields show state.email and
 * state.password, and the view model clears any error whenever either changes. Navigation happens
 * only through onSignedIn, once the state reports isSignedIn.
 */
package com.bralatix.healthbag.feature.auth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.material3.OutlinedTextField
import com.bralatix.healthbag.core.ui.components.HBButton
import com.bralatix.healthbag.core.ui.components.HBTextField
import com.bralatix.healthbag.core.ui.theme.HBColors
import com.bralatix.healthbag.core.ui.theme.HBTheme

@Composable
fun LoginScreen(
    viewModel: LoginViewModel,
    onSignedIn: () -> Unit,
) {
    val state by viewModel.uiState.collectAsState()

    // The effect is keyed on isSignedIn, so it reruns only when the flag changes or on first
    // composition. onSignedIn fires once each time the flag becomes true, not on every
    // recomposition.
    LaunchedEffect(state.isSignedIn) {
        if (state.isSignedIn) onSignedIn()
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .systemBarsPadding()
            .padding(HBTheme.spacing.xl),
        verticalArrangement = Arrangement.spacedBy(HBTheme.spacing.md),
    ) {
        Text("Вход", style = MaterialTheme.typography.headlineMedium, color = HBColors.Foreground)
        HBTextField(
            value = state.email,
            onValueChange = viewModel::onEmailChange,
            modifier = Modifier.fillMaxWidth(),
            label = "Email",
        )
        // PasswordVisualTransformation masks only the displayed characters; state.password still
        // holds the real text that login sends.
        OutlinedTextField(
            value = state.password,
            onValueChange = viewModel::onPasswordChange,
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Пароль") },
            singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
        )
        state.errorMessage?.let { Text(it, color = HBColors.Destructive) }
        // Disabled while a request runs or while either field is blank. A field holding only
        // whitespace counts as blank, so an email of three spaces keeps the button off.
        HBButton(
            text = if (state.isLoading) "Входим…" else "Войти",
            onClick = viewModel::login,
            modifier = Modifier.fillMaxWidth(),
            enabled = !state.isLoading && state.email.isNotBlank() && state.password.isNotBlank(),
        )
    }
}
