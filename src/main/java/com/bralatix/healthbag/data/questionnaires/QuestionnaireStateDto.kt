/*
 * Carries a client's questionnaire state, mapped to snake_case JSON keys, with an optional active
 * session, an optional latest result and a results list.
 */
package com.bralatix.healthbag.data.questionnaires

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A payload may omit the last three keys; decoding then sets the session and latest result to null
 * and the results to an empty list.
 */
@Serializable
data class QuestionnaireStateDto(
    @SerialName("questionnaire_code") val questionnaireCode: String,
    @SerialName("client_id") val clientId: String,
    @SerialName("active_session") val activeSession: QuestionnaireSessionDto? = null,
    @SerialName("latest_result") val latestResult: QuestionnaireResultDto? = null,
    val results: List<QuestionnaireResultListItemDto> = emptyList(),
)
