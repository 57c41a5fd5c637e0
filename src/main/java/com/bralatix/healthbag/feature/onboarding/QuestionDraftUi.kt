/*
 * Holds an in-progress answer with one field per answer kind, keeping the number and date answers
 * as raw text.
 */
package com.bralatix.healthbag.feature.onboarding

data class QuestionDraftUi(
    val booleanValue: Boolean? = null,
    val textValue: String = "",
    val numberValue: String = "",
    val dateValue: String = "",
    val selectedOptions: Set<String> = emptySet(),
)
