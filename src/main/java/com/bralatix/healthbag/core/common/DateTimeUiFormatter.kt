/*
 * Turns ISO-style date or date-time strings into dd.MM.yyyy or dd.MM.yyyy HH:mm text, with a dash
 * for null, blank or unparseable input. Each formatter tries the date-time parser before the
 * date-only parser, and parse failures are swallowed, so the result is null rather than a thrown
 * exception.
 */
package com.bralatix.healthbag.core.common

import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter

private val UI_DATE_FORMATTER = DateTimeFormatter.ofPattern("dd.MM.yyyy")
private val UI_DATE_TIME_FORMATTER = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm")

fun String?.toUiDateOrDash(): String = this?.toUiDate().orDash()

fun String?.toUiDateTimeOrDash(): String = this?.toUiDateTime().orDash()

fun String?.toUiDate(): String? {
    if (isNullOrBlank()) return null

    // Tried first so a full timestamp still yields its date; a bare date fails here and falls
    // through to parseToLocalDate.
    parseToLocalDateTime(this)?.let { return it.format(UI_DATE_FORMATTER) }
    parseToLocalDate(this)?.let { return it.format(UI_DATE_FORMATTER) }
    return null
}

fun String?.toUiDateTime(): String? {
    if (isNullOrBlank()) return null

    parseToLocalDateTime(this)?.let { return it.format(UI_DATE_TIME_FORMATTER) }
    // A date without a time is shown at 00:00.
    parseToLocalDate(this)?.let { return it.atStartOfDay().format(UI_DATE_TIME_FORMATTER) }
    return null
}

private fun parseToLocalDate(value: String): LocalDate? {
    return runCatching { LocalDate.parse(value, DateTimeFormatter.ISO_LOCAL_DATE) }.getOrNull()
        ?: runCatching { OffsetDateTime.parse(value).toLocalDate() }.getOrNull()
        ?: runCatching { Instant.parse(value).atZone(ZoneId.systemDefault()).toLocalDate() }.getOrNull()
}

private fun parseToLocalDateTime(value: String): LocalDateTime? {
    // Offset strings, including a trailing Z, match here first and keep their own wall-clock time
    // without conversion to the device zone.
    return runCatching { OffsetDateTime.parse(value).toLocalDateTime() }.getOrNull()
        ?: runCatching { LocalDateTime.parse(value, DateTimeFormatter.ISO_LOCAL_DATE_TIME) }.getOrNull()
        ?: runCatching { Instant.parse(value).atZone(ZoneId.systemDefault()).toLocalDateTime() }.getOrNull()
}

fun String?.orDash(): String = if (isNullOrBlank()) "—" else this
