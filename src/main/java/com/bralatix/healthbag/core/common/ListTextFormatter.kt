/*
 * Collapses whitespace and shortens text longer than maxLength to a word-boundary cut followed by
 * an ellipsis.
 */
package com.bralatix.healthbag.core.common

private val repeatedWhitespace = Regex("\\s+")

fun compactListText(value: String, maxLength: Int): String {
    // Throws IllegalArgumentException for a maxLength below 8.
    require(maxLength >= MIN_COMPACT_TEXT_LENGTH)

    val normalized = value.trim().replace(repeatedWhitespace, " ")
    if (normalized.length <= maxLength) return normalized

    // Example: "alpha beta gamma" with maxLength 10 takes "alpha bet", finds the space at index 5,
    // which is at least 10/2, and returns "alpha…".
    val safeWindow = normalized.take(maxLength - 1).trimEnd()
    val boundary = safeWindow.lastIndexOf(' ')
    val compact = if (boundary >= maxLength / 2) safeWindow.take(boundary) else safeWindow

    return compact.trimEnd(' ', '.', ',', ';', ':', '-', '–', '—') + "…"
}

private const val MIN_COMPACT_TEXT_LENGTH = 8
