package com.bralatix.healthbag.feature.dashboard.model

import androidx.compose.ui.graphics.Color

import com.bralatix.healthbag.core.ui.theme.HBColors

// Unknown marker codes are skipped.
fun markerCodesToColors(markerCodes: List<String>): List<Color> = markerCodes.mapNotNull { code ->
    when (code) {
        "measurement" -> HBColors.Info
        "medication" -> Color(0xFF8B5CF6)
        "alert" -> HBColors.Destructive
        "consultation" -> Color(0xFF0EA5E9)
        "recommendation" -> Color(0xFF10B981)
        else -> null
    }
}
