/*
 * Request body that pairs a list of questionnaire answers with a submit flag.
 */
package com.bralatix.healthbag.data.profile

import kotlinx.serialization.Serializable

@Serializable
data class PatientAnamnesisSubmitRequestDto(
    val answers: List<QuestionnaireAnswerUpsertDto>,
    val submit: Boolean,
)
