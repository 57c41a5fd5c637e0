/*
 * Holds one question choice as two strings, value and label, and both must be present when
 * decoding.
 */
package com.bralatix.healthbag.data.profile

import kotlinx.serialization.Serializable

@Serializable
data class QuestionChoiceDto(
    val value: String,
    val label: String,
)
