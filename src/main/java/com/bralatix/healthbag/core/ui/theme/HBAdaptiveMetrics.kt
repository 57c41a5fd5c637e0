/*
 * Groups the screen size in dp, compact width and height flags, and the paddings, radii, item
 * sizes and text sizes that the theme's composables read from one immutable value.
 */
package com.bralatix.healthbag.core.ui.theme

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit

/**
 * As a data class, instances with equal fields compare equal and copy() can override single
 * values; screen sizes are plain Int dp, layout sizes are typed Dp, ratios and fractions are
 * Float, and splash text sizes are TextUnit.
 */
data class HBAdaptiveMetrics(
    val screenWidthDp: Int,
    val screenHeightDp: Int,
    val isCompactWidth: Boolean,
    val isCompactHeight: Boolean,
    val horizontalPadding: Dp,
    val sectionSpacing: Dp,
    val cardCorner: Dp,
    val headerHeight: Dp,
    val headerHorizontalPadding: Dp,
    val headerTopPadding: Dp,
    val avatarSize: Dp,
    val weekDaySpacing: Dp,
    val weekDayAspectRatio: Float,
    val listBottomSpacing: Dp,
    val bottomBarOuterHorizontalPadding: Dp,
    val bottomBarOuterVerticalPadding: Dp,
    val bottomBarContainerRadius: Dp,
    val bottomBarHitSize: Dp,
    val bottomBarItemSize: Dp,
    val calendarGridHeight: Dp,
    val inputMinHeight: Dp,
    val chatBubbleMaxWidthFraction: Float,
    val splashHorizontalPadding: Dp,
    val splashTitleSize: TextUnit,
    val splashTitleLineHeight: TextUnit,
)
