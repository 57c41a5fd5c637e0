package com.bralatix.healthbag.data.questionnaires

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject

/**
 * Выбираемый вариант ответа, приведённый к локальным полям.
 */
@Serializable
data class QuestionnaireOptionDto(
    val code: String,
    val label: String,
    @SerialName("sort_order") val sortOrder: Int = 0,
    @SerialName("is_exclusive") val isExclusive: Boolean = false,
    /** Произвольные JSON-данные ответа. */
    val value: JsonObject = buildJsonObject {},
    /** Числовой вклад в балл, либо `null`. */
    @SerialName("score_value") val scoreValue: Int? = null,
    /** Дополнительные JSON-данные. */
    val extra: JsonObject = buildJsonObject {},
)
