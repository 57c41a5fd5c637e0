package com.bralatix.healthbag.feature.measurements

import androidx.compose.ui.graphics.Color
import com.bralatix.healthbag.core.ui.theme.HBColors

/**
 * Four colors per severity level, for the measurement screen's history items.
 */
internal data class MeasurementSeverityStyle(
    val accent: Color,
    val valueBackground: Color,
    val bar: Color,
    val valueText: Color,
)

/**
 * The dashboard's colours for the same levels; an unknown severity is drawn as normal. On the
 * saturated critical background the bar and the value are white.
 */
internal fun measurementSeverityStyle(severity: String): MeasurementSeverityStyle = when (severity) {
    "critical" -> MeasurementSeverityStyle(Color(0xFFEF2B2D), Color(0xFFEF2B2D), Color.White, Color.White)
    "warning" -> MeasurementSeverityStyle(Color(0xFFFF7A00), Color(0xFFF9FAFB), Color(0xFFFF7A00), HBColors.Foreground)
    else -> MeasurementSeverityStyle(Color(0xFF2EAF45), Color(0xFFF9FAFB), Color(0xFF2EAF45), HBColors.Foreground)
}
