/*
 * Describes one calendar day tile whose markers, such as colors from markerCodesToColors, default
 * to empty and selection to false.
 */
package com.bralatix.healthbag.feature.dashboard.model

import androidx.compose.ui.graphics.Color

data class DayTileUi(
    val isoDate: String,
    val dayShort: String,
    val dayNumber: Int,
    val markers: List<Color> = emptyList(),
    val isSelected: Boolean = false,
)
