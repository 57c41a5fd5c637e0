package com.bralatix.healthbag.feature.surveys

import com.bralatix.healthbag.data.questionnaires.QuestionnaireQuestionDto
import com.bralatix.healthbag.data.questionnaires.QuestionnaireStepDto
import com.bralatix.healthbag.data.questionnaires.jsonElementAsString
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject

// Optional questions always pass; unknown question types count as answered.
private fun isValuePresent(question: QuestionnaireQuestionDto, value: JsonElement?): Boolean {
    if (!question.isRequired) return true
    // A required number only has to be non-blank here. It does not have to parse.
    return when (question.questionType) {
        "text", "long_text" -> jsonElementAsString(value).trim().isNotBlank()
        "number", "score", "single_choice" -> jsonElementAsString(value).isNotBlank()
        "boolean_group", "multi_choice" -> (value as? JsonArray)?.isNotEmpty() == true
        else -> true
    }
}

// Converts the raw form values of a step into the payload shape expected per question type.
private fun normalizeStepAnswers(step: QuestionnaireStepDto, formValues: JsonObject): JsonObject =
    buildJsonObject {
        step.questions.forEach { question ->
            val raw = formValues[question.code]
            // Unknown types pass the raw value through and are left out of the payload when it is
            // missing.
            when (question.questionType) {
                "text", "long_text", "single_choice", "score" ->
                    put(question.code, JsonPrimitive(jsonElementAsString(raw)))
                "number" -> {
                    val text = jsonElementAsString(raw).trim()
                    // A blank number is sent as JSON null, not as an empty string.
                    if (text.isBlank()) {
                        put(question.code, JsonNull)
                    } else {
                        val num = text.toDoubleOrNull()
                        // Text that does not parse is kept as a string. For example, "12,5" stays
                        // "12,5" while "12.5" becomes 12.5.
                        if (num == null) {
                            put(question.code, JsonPrimitive(text))
                        } else {
                            put(question.code, JsonPrimitive(num))
                        }
                    }
                }
                "boolean_group", "multi_choice" -> {
                    // A missing or non-array value becomes an empty array.
                    val arr = raw as? JsonArray ?: buildJsonArray { }
                    put(question.code, arr)
                }
                else -> raw?.let { put(question.code, it) }
            }
        }
    }
