/*
 * Defines a corner-radius scale from 8 dp to 20 dp. Its default instance is exposed through a
 * static composition local, which HBTheme.radius reads.
 */
package com.bralatix.healthbag.core.ui.theme

import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

data class HBRadius(
    val xs: Dp = 8.dp,
    val sm: Dp = 10.dp,
    val md: Dp = 12.dp,
    val lg: Dp = 14.dp,
    val xl: Dp = 16.dp,
    val xxl: Dp = 20.dp,
)

val LocalHBRadius = staticCompositionLocalOf { HBRadius() }
