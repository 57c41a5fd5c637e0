package com.bralatix.healthbag.feature.splash

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import com.bralatix.healthbag.core.ui.theme.HBColors
import com.bralatix.healthbag.core.ui.theme.rememberHBAdaptiveMetrics

@Composable
fun SplashScreen(
    viewModel: SplashViewModel,
    onNavigateToOnboarding: () -> Unit,
    onNavigateToLogin: () -> Unit,
) {
    val destination by viewModel.destination.collectAsState()
    val adaptive = rememberHBAdaptiveMetrics()

    LaunchedEffect(destination) {
        when (destination) {
            SplashDestination.Onboarding -> onNavigateToOnboarding()
            SplashDestination.Login -> onNavigateToLogin()
            null -> Unit
        }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = adaptive.splashHorizontalPadding),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = "HealthBag",
            color = HBColors.Foreground,
            fontSize = adaptive.splashTitleSize,
            lineHeight = adaptive.splashTitleLineHeight,
            fontWeight = FontWeight.Bold,
        )
    }
}
