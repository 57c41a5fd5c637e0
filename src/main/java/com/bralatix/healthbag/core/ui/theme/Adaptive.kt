/*
 * Turns the current screen size in dp into one bundle of spacing, size, scale and text values. Two
 * flags pick each value: compact width is under 390 dp and compact height is under 780 dp. A few
 * values add a third tier for widths of at least 480 dp or heights under 900 dp.
 */
package com.bralatix.healthbag.core.ui.theme

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Screen-size dependent sizing metrics, recomputed whenever the screen width or height changes.
 */
@Composable
fun rememberHBAdaptiveMetrics(): HBAdaptiveMetrics {
    // Reading LocalConfiguration here makes callers recompose when the configuration changes.
    val configuration = LocalConfiguration.current
    val screenWidth = configuration.screenWidthDp
    val screenHeight = configuration.screenHeightDp

    val isCompactWidth = screenWidth < 390
    val isCompactHeight = screenHeight < 780

    return remember(screenWidth, screenHeight) {
        // The arguments are positional and mostly Dp, so their order must match the
        // HBAdaptiveMetrics constructor, or values swap silently. For a 360 x 740 dp screen, both
        // flags hold, giving 14.dp as the fifth argument and 38.sp as the second-to-last. A 500 x
        // 800 dp screen gives 20.dp and 42.sp.
        HBAdaptiveMetrics(
            screenWidth,
            screenHeight,
            isCompactWidth,
            isCompactHeight,
            if (isCompactWidth) 14.dp else if (screenWidth >= 480) 20.dp else 16.dp,
            if (isCompactHeight) 12.dp else 16.dp,
            if (isCompactWidth) 18.dp else 20.dp,
            if (isCompactHeight) 170.dp else if (isCompactWidth) 182.dp else 194.dp,
            if (isCompactWidth) 14.dp else 20.dp,
            if (isCompactHeight) 6.dp else 10.dp,
            if (isCompactWidth) 46.dp else 52.dp,
            if (isCompactWidth) 4.dp else 6.dp,
            if (isCompactWidth) 0.84f else 1.0f,
            if (isCompactHeight) 112.dp else if (isCompactWidth) 128.dp else 156.dp,
            if (isCompactWidth) 12.dp else 18.dp,
            if (isCompactHeight) 8.dp else 10.dp,
            if (isCompactWidth) 24.dp else 30.dp,
            if (isCompactWidth) 52.dp else 58.dp,
            if (isCompactWidth) 48.dp else 55.dp,
            if (isCompactHeight) 232.dp else if (isCompactWidth) 248.dp else 276.dp,
            if (isCompactHeight) 48.dp else 56.dp,
            if (isCompactWidth) 0.82f else 0.74f,
            if (isCompactWidth) 18.dp else 24.dp,
            if (isCompactWidth) 38.sp else if (screenHeight < 900) 42.sp else 48.sp,
            if (isCompactWidth) 42.sp else if (screenHeight < 900) 46.sp else 52.sp
        )
    }
}
