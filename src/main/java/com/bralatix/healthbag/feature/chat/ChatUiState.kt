/*
 * Immutable snapshot of the chat screen: loading and sending flags, conversation and counterpart,
 * message list, draft input, and last error.
 */
package com.bralatix.healthbag.feature.chat

import com.bralatix.healthbag.data.chat.ChatMessageDto

data class ChatUiState(
    val isLoading: Boolean = true,
    val conversationId: String? = null,
    val counterpartName: String = "",
    val messages: List<ChatMessageDto> = emptyList(),
    val input: String = "",
    val isSending: Boolean = false,
    val errorMessage: String? = null
)
