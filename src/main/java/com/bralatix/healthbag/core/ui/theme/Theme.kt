/*
 * Wraps content in the app theme. HealthBagTheme first replaces the density with one whose font
 * scale is fixed, then provides the spacing and radius locals. Last, it applies MaterialTheme with
 * a light scheme built from HBColors, so everything inside sees all of these.
 */
package com.bralatix.healthbag.core.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density

/**
 * Any scheme role not named here keeps the default value from lightColorScheme.
 */
private val LightScheme = lightColorScheme(
    primary = HBColors.Primary,
    onPrimary = HBColors.PrimaryForeground,
    secondary = HBColors.Secondary,
    onSecondary = HBColors.SecondaryForeground,
    background = HBColors.Background,
    onBackground = HBColors.Foreground,
    surface = HBColors.Card,
    onSurface = HBColors.CardForeground,
    error = HBColors.Destructive,
    onError = HBColors.DestructiveForeground,
    outline = HBColors.Border,
)

@Composable
fun HealthBagTheme(content: @Composable () -> Unit) {
    // This must be read outside the provider below, because inside it the value would already be
    // appDensity.
    val systemDensity = LocalDensity.current
    // Keep the system density but pin the font scale.
    val appDensity = Density(systemDensity.density, APP_FONT_SCALE)

    CompositionLocalProvider(
        LocalDensity provides appDensity,
        LocalHBSpacing provides HBSpacing(),
        LocalHBRadius provides HBRadius(),
    ) {
        MaterialTheme(
            colorScheme = LightScheme,
            typography = appTypography,
            content = content,
        )
    }
}

/**
 * Uses the default Material type scale unchanged.
 */
private val appTypography = Typography()

private const val APP_FONT_SCALE = 1f
