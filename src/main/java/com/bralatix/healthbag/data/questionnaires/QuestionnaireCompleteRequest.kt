/*
 * Body for completing a session, which carries only the client id as client_id.
 */
package com.bralatix.healthbag.data.questionnaires

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class QuestionnaireCompleteRequest(
    @SerialName("client_id") val clientId: String,
)
