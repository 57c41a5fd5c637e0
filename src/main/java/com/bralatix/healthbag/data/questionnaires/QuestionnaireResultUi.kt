/*
 * Holds a result's display text; only the score may be null.
 */
package com.bralatix.healthbag.data.questionnaires

data class QuestionnaireResultUi(
    val title: String,
    val score: String?,
    val summary: String,
    val recommendations: List<String>,
)
