package com.bralatix.healthbag.feature.measurements

import androidx.compose.ui.graphics.Color

/**
 * Four colors per severity level; private, so only this file uses it.
 */
private data class MeasurementSeverityStyle(
    val accent: Color,
    val valueBackground: Color,
    val bar: Color,
    val valueText: Color,
)
