/*
 * Wraps each remote questionnaire call in a Resource, so callers get Success with the response DTO
 * or Error with a fixed per-operation message and the caught exception, never a thrown one.
 * Identity comes from QuestionnaireIdentityStore: every call except fetchDefinition sends the
 * client id. Sessions are opened with bootstrapSession, then read, advanced or completed by
 * session id.
 */
package com.bralatix.healthbag.data.questionnaires

import com.bralatix.healthbag.core.common.Resource
import com.bralatix.healthbag.core.questionnaires.QuestionnaireIdentityStore
import com.bralatix.healthbag.core.questionnaires.QuestionnaireServiceConfig
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class QuestionnaireRepository(
    private val api: QuestionnaireApi,
    private val identityStore: QuestionnaireIdentityStore,
) {
    /**
     * Re-evaluated on each read by delegating to the identity store, not cached in this class.
     */
    val clientId: String get() = identityStore.getOrCreateClientId()
    /**
     * Also read on each access; null means no external user id, and bootstrapSession passes that
     * null into the request unchanged.
     */
    val externalUserIdOrNull: String? get() = identityStore.getExternalUserIdOrNull()

    suspend fun fetchDefinition(questionnaireCode: String): Resource<QuestionnaireDefinitionDto> {
        return try {
            Resource.Success(api.fetchDefinition(questionnaireCode))
        } catch (e: Exception) {
            // Any Exception thrown by the api call becomes an Error with this message; none is
            // rethrown.
            Resource.Error("Не удалось загрузить описание опросника", e)
        }
    }

    suspend fun fetchState(questionnaireCode: String): Resource<QuestionnaireStateDto> {
        return try {
            Resource.Success(api.fetchState(questionnaireCode, clientId))
        } catch (e: Exception) {
            Resource.Error("Не удалось загрузить состояние опросника", e)
        }
    }

    suspend fun bootstrapSession(
        questionnaireCode: String,
        startNew: Boolean = false,
    ): Resource<QuestionnaireSessionDto> {
        // Source, platform, app version and the metadata origin are the same on every bootstrap;
        // only the code, the ids and startNew vary, with startNew false unless given.
        return try {
            Resource.Success(
                api.bootstrapSession(
                    QuestionnaireBootstrapRequest(
                        questionnaireCode = questionnaireCode,
                        clientId = clientId,
                        externalUserId = externalUserIdOrNull,
                        source = "mobile",
                        platform = "android",
                        appVersion = QuestionnaireServiceConfig.APP_VERSION,
                        startNew = startNew,
                        metadata = buildJsonObject {
                            put("origin", "android-compose-app")
                        },
                    )
                )
            )
        } catch (e: Exception) {
            Resource.Error("Не удалось открыть сессию опросника", e)
        }
    }

    suspend fun fetchSession(sessionId: String): Resource<QuestionnaireSessionDto> {
        return try {
            Resource.Success(api.fetchSession(sessionId, clientId))
        } catch (e: Exception) {
            Resource.Error("Не удалось загрузить сессию опросника", e)
        }
    }

    suspend fun saveStep(
        sessionId: String,
        stepCode: String,
        answers: JsonObject?,
        goNext: Boolean,
    ): Resource<QuestionnaireSessionDto> {
        // A null answers argument is sent as an empty JSON object, so the request body always
        // carries an answers object; goNext is passed through unchanged.
        return try {
            Resource.Success(
                api.saveStep(
                    sessionId = sessionId,
                    stepCode = stepCode,
                    body = QuestionnaireSaveStepRequest(
                        clientId = clientId,
                        answers = answers ?: JsonObject(emptyMap()),
                        goNext = goNext,
                    ),
                )
            )
        } catch (e: Exception) {
            Resource.Error("Не удалось сохранить шаг опросника", e)
        }
    }

    suspend fun completeSession(sessionId: String): Resource<QuestionnaireResultDto> {
        // Only the client id goes in the body; the session to complete is named by sessionId
        // alone.
        return try {
            Resource.Success(
                api.completeSession(
                    sessionId = sessionId,
                    body = QuestionnaireCompleteRequest(clientId = clientId),
                )
            )
        } catch (e: Exception) {
            Resource.Error("Не удалось завершить опрос", e)
        }
    }

    /**
     * Looks a result up by its own id rather than by session id, still sending the client id.
     */
    suspend fun fetchResult(resultId: String): Resource<QuestionnaireResultDto> {
        return try {
            Resource.Success(api.fetchResult(resultId, clientId))
        } catch (e: Exception) {
            Resource.Error("Не удалось загрузить результат опроса", e)
        }
    }
}
