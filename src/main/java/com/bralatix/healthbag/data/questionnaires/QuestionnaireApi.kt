/*
 * Declares the Retrofit service for the questionnaire backend. A client bootstraps a session,
 * reads the questionnaire's definition and per-client state, saves answers step by step under the
 * returned session id, then completes the session to get a result it can fetch again by result id.
 */
package com.bralatix.healthbag.data.questionnaires

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

interface QuestionnaireApi {
    /**
     * Returns the session whose id the session-scoped calls below take as their path segment.
     */
    @POST("sessions/bootstrap")
    suspend fun bootstrapSession(
        @Body body: QuestionnaireBootstrapRequest,
    ): QuestionnaireSessionDto

    @GET("questionnaires/{questionnaire_code}/state")
    suspend fun fetchState(
        @Path("questionnaire_code") questionnaireCode: String,
        @Query("client_id") clientId: String,
    ): QuestionnaireStateDto

    @GET("questionnaires/{questionnaire_code}/definition")
    suspend fun fetchDefinition(
        @Path("questionnaire_code") questionnaireCode: String,
    ): QuestionnaireDefinitionDto

    @GET("sessions/{session_id}")
    suspend fun fetchSession(
        @Path("session_id") sessionId: String,
        @Query("client_id") clientId: String,
    ): QuestionnaireSessionDto

    /**
     * Addressed by both session id and step code, so saving the same step again targets the same
     * resource, and the updated session is returned.
     */
    @PUT("sessions/{session_id}/steps/{step_code}")
    suspend fun saveStep(
        @Path("session_id") sessionId: String,
        @Path("step_code") stepCode: String,
        @Body body: QuestionnaireSaveStepRequest,
    ): QuestionnaireSessionDto

    @POST("sessions/{session_id}/complete")
    suspend fun completeSession(
        @Path("session_id") sessionId: String,
        @Body body: QuestionnaireCompleteRequest,
    ): QuestionnaireResultDto

    @GET("results/{result_id}")
    suspend fun fetchResult(
        @Path("result_id") resultId: String,
        @Query("client_id") clientId: String,
    ): QuestionnaireResultDto
}
