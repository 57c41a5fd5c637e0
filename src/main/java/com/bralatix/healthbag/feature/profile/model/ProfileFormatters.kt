/*
 * Text helpers that turn nullable profile values into display strings: a dash for blanks, date of
 * birth with age and the Russian word for years, plural subtitles for counts, and a rehab date
 * range. When the date cannot be parsed, the raw string is shown instead of an age.
 */
package com.bralatix.healthbag.feature.profile.model

import com.bralatix.healthbag.core.common.toUiDateOrDash
import com.bralatix.healthbag.data.profile.RehabCaseDto
import java.time.LocalDate
import java.time.Period
import java.time.format.DateTimeFormatter

fun String?.orDash(): String {
    return if (this.isNullOrBlank()) "—" else this
}

fun buildAgeLine(dateOfBirth: String?): String {
    if (dateOfBirth.isNullOrBlank()) {
        return "Дата рождения не указана"
    }

    val age = calculateAge(dateOfBirth)
    return if (age != null) {
        "${dateOfBirth.toUiDateOrDash()} ($age ${ageWord(age)})"
    } else {
        dateOfBirth
    }
}

/**
 * Russian plural forms: 1 and 21 take one, 2–4 and 22 take few, 11–14 and 5 take many.
 * Zero or negative counts take zero.
 */
fun buildCountSubtitle(count: Int, zero: String, one: String, few: String, many: String): String {
    return when {
        count <= 0 -> zero
        count % 10 == 1 && count % 100 != 11 -> one
        count % 10 in 2..4 && count % 100 !in 12..14 -> few
        else -> many
    }
}

fun buildRehabPeriod(rehabCase: RehabCaseDto?): String {
    if (rehabCase == null) return "—"
    val from = rehabCase.startedAt.toUiDateOrDash()
    val to = rehabCase.plannedEndDate.toUiDateOrDash()
    return "$from - $to"
}

private fun calculateAge(dateString: String): Int? {
    return try {
        // take(10) keeps only the yyyy-MM-dd part, so a full timestamp still parses.
        val born = LocalDate.parse(dateString.take(10), DateTimeFormatter.ISO_DATE)
        // Counts completed years only, so the day before a birthday still gives the lower age.
        Period.between(born, LocalDate.now()).years
    } catch (e: Exception) {
        null
    }
}

private fun ageWord(age: Int): String {
    val mod100 = age % 100
    val mod10 = age % 10
    return when {
        // This is checked first, so 11–14 take лет even though their last digit alone would pick
        // год or года; for example, 12 gives лет and 22 gives года.
        mod100 in 11..14 -> "лет"
        mod10 == 1 -> "год"
        mod10 in 2..4 -> "года"
        else -> "лет"
    }
}
