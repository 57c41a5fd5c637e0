/*
 * Retrofit suspend endpoints for chat: fetch the caller's own dialog, then list or post messages
 * in a conversation addressed by a string id.
 */
package com.bralatix.healthbag.data.chat

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path

interface ChatApi {
    @GET("api/v1/communications/my/dialog/")
    suspend fun myDialog(): ConversationDto

    @GET("api/v1/communications/conversations/{id}/messages/")
    suspend fun messages(@Path("id") conversationId: String): List<ChatMessageDto>

    /**
     * Uses the same path as messages(); only the HTTP method differs, and it returns one
     * ChatMessageDto.
     */
    @POST("api/v1/communications/conversations/{id}/messages/")
    suspend fun sendMessage(
        @Path("id") conversationId: String,
        @Body body: SendChatMessageRequest,
    ): ChatMessageDto
}
