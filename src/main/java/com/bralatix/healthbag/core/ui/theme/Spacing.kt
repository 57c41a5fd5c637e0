/*
 * Holds the spacing composition local, which falls back to a default HBSpacing when no provider is
 * above it.
 */
package com.bralatix.healthbag.core.ui.theme

import androidx.compose.runtime.staticCompositionLocalOf

val LocalHBSpacing = staticCompositionLocalOf { HBSpacing() }
