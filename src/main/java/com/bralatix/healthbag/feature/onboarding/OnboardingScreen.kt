package com.bralatix.healthbag.feature.onboarding

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight

/**
 * The title text and colour are hard-coded, so they follow neither string resources nor the
 * theme's colour scheme.
 */
@Composable
private fun LazyItemScope.OnboardingTitle() {
    Text(
        text = "Устройства пациента",
        color = Color(0xFF111827),
        fontWeight = FontWeight.SemiBold,
        style = MaterialTheme.typography.titleMedium,
    )
}
