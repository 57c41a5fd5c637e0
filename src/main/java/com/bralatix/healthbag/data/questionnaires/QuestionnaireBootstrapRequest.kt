/*
 * Body for the bootstrap call, with snake_case JSON keys set by SerialName. The caller must supply
 * the questionnaire code, client id, source, platform and app version, and the other fields have
 * defaults.
 */
package com.bralatix.healthbag.data.questionnaires

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable
data class QuestionnaireBootstrapRequest(
    @SerialName("questionnaire_code") val questionnaireCode: String,
    @SerialName("client_id") val clientId: String,
    @SerialName("external_user_id") val externalUserId: String? = null,
    val source: String,
    val platform: String,
    @SerialName("app_version") val appVersion: String,
    @SerialName("start_new") val startNew: Boolean = false,
    val metadata: JsonObject = JsonObject(emptyMap()),
)
