/*
 * Holds the fixed colors of the light palette plus a few semantic extras. Theme.kt maps only some
 * of them into the Material light scheme. Popover, Muted, Accent, Input, Ring and the semantic
 * extras are not part of that scheme.
 */
package com.bralatix.healthbag.core.ui.theme

import androidx.compose.ui.graphics.Color

object HBColors {
    // HealthBag light palette.
    val Background = Color(0xFFFFFFFF)
    val Foreground = Color(0xFF0F172A)
    val Card = Color(0xFFFFFFFF)
    val CardForeground = Color(0xFF0F172A)
    val Popover = Color(0xFFFFFFFF)
    val PopoverForeground = Color(0xFF0F172A)
    val Primary = Color(0xFF18181B)
    val PrimaryForeground = Color(0xFFFAFAFA)
    val Secondary = Color(0xFFF4F4F5)
    val SecondaryForeground = Color(0xFF18181B)
    val Muted = Color(0xFFF4F4F5)
    val MutedForeground = Color(0xFF71717A)
    val Accent = Color(0xFFF4F4F5)
    val AccentForeground = Color(0xFF18181B)
    /**
     * Destructive and DestructiveForeground become the Material error and onError colors.
     */
    val Destructive = Color(0xFFDC2626)
    val DestructiveForeground = Color(0xFFFAFAFA)
    val Border = Color(0xFFE4E4E7)
    val Input = Color(0xFFE4E4E7)
    val Ring = Color(0xFF18181B)

    // HealthBag semantic extensions.
    val SurfaceSoft = Color(0xFFFAFAFA)
    val SurfaceMuted = Color(0xFFF8F8F8)
    val Success = Color(0xFF16A34A)
    val Warning = Color(0xFFD97706)
    val Info = Color(0xFF2563EB)
}
