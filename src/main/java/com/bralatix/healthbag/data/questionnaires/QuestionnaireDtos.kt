/*
 * Maps a questionnaire result's JSON payloads to display values, preferring score-payload fields
 * over the full summary and treating blank or non-primitive values as absent.
 */
package com.bralatix.healthbag.data.questionnaires

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

fun QuestionnaireResultDto.toResultUi(): QuestionnaireResultUi {
    val fullSummary = fullPayload.objectValue("summary")
    // Falls back to resultCode, so title is never null.
    val title = scorePayload.stringValue("risk_zone_title")
        ?: fullSummary?.stringValue("title")
        ?: resultCode
    // Score stays null when neither key holds text.
    val score = scorePayload.stringValue("subjective_health_score")
        ?: scorePayload.stringValue("score")
    val summary = scorePayload.stringValue("summary")
        ?: fullSummary?.stringValue("full_text")
        ?: fullSummary?.stringValue("short_text")
        ?: "Опрос завершён."

    return QuestionnaireResultUi(
        title = title,
        score = score,
        summary = summary,
        recommendations = recommendationsPayload.mapNotNull { item ->
            val obj = item as? JsonObject ?: return@mapNotNull null
            obj.stringValue("title") ?: obj.stringValue("short_text") ?: obj.stringValue("full_text")
        },
    )
}

private fun JsonObject.stringValue(key: String): String? {
    // Blank text becomes null so each ?: chain moves on.
    return (this[key] as? JsonPrimitive)?.contentOrNull?.takeIf { it.isNotBlank() }
}

private fun JsonObject.objectValue(key: String): JsonObject? = this[key] as? JsonObject

fun jsonElementAsString(element: JsonElement?): String {
    // Missing, null or non-primitive elements give an empty string.
    return (element as? JsonPrimitive)?.contentOrNull ?: ""
}
