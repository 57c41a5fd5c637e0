/*
 * Holds the chat screen state and drives it from a ChatRepository. On creation it loads the
 * dialog, then its history, and only after both succeed opens a WebSocket whose messages are
 * merged into the list. Sent and socket messages go through the same id-based merge, so a message
 * seen on both paths appears once. Each update copies the whole ChatUiState into one StateFlow the
 * screen observes.
 */
package com.bralatix.healthbag.feature.chat

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.bralatix.healthbag.core.common.Resource
import com.bralatix.healthbag.data.chat.ChatMessageDto
import com.bralatix.healthbag.data.chat.ChatRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import okhttp3.WebSocket

class ChatViewModel(
    private val repository: ChatRepository
) : ViewModel() {

    private val _uiState = MutableStateFlow(ChatUiState())
    val uiState: StateFlow<ChatUiState> = _uiState.asStateFlow()

    /**
     * Current connection, kept so connect and onCleared can cancel it; null until history has
     * loaded.
     */
    private var socket: WebSocket? = null

    init {
        bootstrap()
    }

    fun onInputChange(value: String) {
        _uiState.value = _uiState.value.copy(input = value)
    }

    fun send() {
        // Sending returns early until bootstrap has stored the conversation id.
        val conversationId = _uiState.value.conversationId ?: return
        // Input "  hi " is sent as "hi"; whitespace-only input is dropped.
        val text = _uiState.value.input.trim()
        if (text.isBlank()) return

        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(isSending = true, errorMessage = null)
            // On error the typed input is kept and the message is exposed through errorMessage.
            when (val result = repository.sendMessage(conversationId, text)) {
                is Resource.Success -> {
                    // Ответ на отправку и сообщение из WS могут прийти с одним id: обновляем или добавляем.
                    _uiState.value = _uiState.value.copy(
                        input = "",
                        isSending = false,
                        messages = appendUnique(_uiState.value.messages, result.data)
                    )
                }

                is Resource.Error -> {
                    _uiState.value = _uiState.value.copy(
                        isSending = false,
                        errorMessage = result.message
                    )
                }

                Resource.Loading -> Unit
            }
        }
    }

    private fun bootstrap() {
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(isLoading = true, errorMessage = null)

            // A failed dialog load ends bootstrap with isLoading false and no conversation id, so
            // send keeps returning early.
            val dialog = when (val result = repository.loadDialog()) {
                is Resource.Success -> result.data
                is Resource.Error -> {
                    _uiState.value = _uiState.value.copy(
                        isLoading = false,
                        errorMessage = result.message
                    )
                    return@launch
                }

                Resource.Loading -> return@launch
            }

            // The id is stored before history loads, so send works even if loading messages then
            // fails.
            _uiState.value = _uiState.value.copy(
                conversationId = dialog.id,
                // Пустое имя собеседника заменяем на «Куратор».
                counterpartName = dialog.counterpartName.ifBlank { "Куратор" }
            )

            when (val result = repository.loadMessages(dialog.id)) {
                is Resource.Success -> {
                    _uiState.value = _uiState.value.copy(
                        isLoading = false,
                        messages = result.data
                    )
                }

                is Resource.Error -> {
                    _uiState.value = _uiState.value.copy(
                        isLoading = false,
                        errorMessage = result.message
                    )
                    return@launch
                }

                Resource.Loading -> return@launch
            }

            // WS подключаем только после загрузки истории, чтобы она не затёрла уже пришедшие сообщения.
            connect(dialog.id)
        }
    }

    private fun connect(conversationId: String) {
        // Cancel any previous socket first so only one connection feeds the state.
        socket?.cancel()
        socket = repository.openChatSocket(
            conversationId = conversationId,
            onMessage = { message ->
                _uiState.value = _uiState.value.copy(
                    messages = appendUnique(_uiState.value.messages, message)
                )
            }
        )
    }

    /**
     * Replaces a message with the same id or appends a new one, then sorts by createdAt; e.g.
     * [a@1, b@3] plus c@2 gives [a@1, c@2, b@3], and b@3 again keeps the list with b replaced.
     */
    private fun appendUnique(current: List<ChatMessageDto>, incoming: ChatMessageDto): List<ChatMessageDto> {
        val already = current.any { it.id == incoming.id }
        val merged = if (already) current.map { if (it.id == incoming.id) incoming else it } else current + incoming
        return merged.sortedBy { it.createdAt }
    }

    override fun onCleared() {
        // Cancel the open connection, if any, when the ViewModel is discarded.
        socket?.cancel()
        socket = null
        super.onCleared()
    }

    companion object {
        /**
         * Ignores modelClass and always builds a ChatViewModel over the given repository.
         */
        fun factory(repository: ChatRepository) = object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T {
                @Suppress("UNCHECKED_CAST")
                return ChatViewModel(repository) as T
            }
        }
    }
}
