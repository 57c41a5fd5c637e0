/*
 * Defines a spacing scale from 4 dp to 32 dp. It is supplied through LocalHBSpacing and read via
 * HBTheme.spacing.
 */
package com.bralatix.healthbag.core.ui.theme

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

data class HBSpacing(
    val xs: Dp = 4.dp,
    val sm: Dp = 8.dp,
    val md: Dp = 12.dp,
    val lg: Dp = 16.dp,
    val xl: Dp = 20.dp,
    val xxl: Dp = 24.dp,
    val xxxl: Dp = 32.dp,
)
