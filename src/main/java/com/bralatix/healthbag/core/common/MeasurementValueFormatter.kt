/*
 * Formats measurement values for display. Values containing a slash are returned unchanged.
 * Numbers are rounded to whole numbers when the title, subtitle or unit contains a listed
 * substring such as mmhg, and get one decimal otherwise.
 */
package com.bralatix.healthbag.core.common

import java.util.Locale
import kotlin.math.roundToInt

private val decimalSeparatorRegex = Regex(",")

/**
 * Lets "1,5" parse as 1.5 and accepts the Unicode minus sign.
 */
private fun normalizeRawValue(raw: String): String = raw
    .trim()
    .replace(decimalSeparatorRegex, ".")
    .replace("−", "-")

private fun parseNumericOrNull(raw: String?): Double? {
    if (raw.isNullOrBlank()) return null
    return normalizeRawValue(raw).toDoubleOrNull()
}

private fun shouldUseIntegerFormat(
    title: String? = null,
    subtitle: String? = null,
    unit: String? = null,
): Boolean {
    val joined = buildString {
        append(title.orEmpty())
        append(' ')
        append(subtitle.orEmpty())
        append(' ')
        append(unit.orEmpty())
    }.lowercase(Locale.getDefault())

    // Checks the lowercased join of all three texts, so a match in any one of them switches the
    // value to integer style.
    return joined.contains("давл") ||
        joined.contains("mmhg") ||
        joined.contains("mm hg") ||
        joined.contains("мм рт") ||
        joined.contains("ммрт")
}

private fun formatNumeric(value: Double, integerStyle: Boolean): String {
    return if (integerStyle) {
        // Example: 120.46 is shown as 120 here and as 120.5 in the one-decimal branch.
        value.roundToInt().toString()
    } else {
        "%.1f".format(Locale.US, value).replace(",", ".")
    }
}

fun formatMeasurementDisplayValue(
    rawValue: String?,
    title: String? = null,
    subtitle: String? = null,
    unit: String? = null,
): String {
    if (rawValue.isNullOrBlank()) return "—"

    val trimmed = rawValue.trim()
    if (trimmed.contains("/")) return trimmed

    // Non-numeric text is shown trimmed rather than replaced by a dash.
    val numeric = parseNumericOrNull(trimmed) ?: return trimmed
    return formatNumeric(
        value = numeric,
        integerStyle = shouldUseIntegerFormat(title, subtitle, unit),
    )
}

fun formatMeasurementDisplayValue(
    numericValue: Double?,
    fallbackDisplay: String,
    title: String? = null,
    subtitle: String? = null,
    unit: String? = null,
): String {
    if (numericValue == null) {
        // The fallback goes through the string overload and so gets the same slash, parsing and
        // dash handling.
        return formatMeasurementDisplayValue(fallbackDisplay, title, subtitle, unit)
    }

    return formatNumeric(
        value = numericValue,
        integerStyle = shouldUseIntegerFormat(title, subtitle, unit),
    )
}
