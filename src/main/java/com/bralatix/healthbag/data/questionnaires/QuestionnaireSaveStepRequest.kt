/*
 * Request body for saving the answers to one questionnaire step, serialized as JSON.
 */
package com.bralatix.healthbag.data.questionnaires

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * goNext is true unless the caller passes false, and answers holds free-form JSON.
 */
@Serializable
data class QuestionnaireSaveStepRequest(
    @SerialName("client_id")
    val clientId: String,
    val answers: JsonObject,
    @SerialName("go_next")
    val goNext: Boolean = true,
)
