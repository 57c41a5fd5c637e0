/*
 * Shows chat messages in a lazy list keyed by message id.
 */
package com.bralatix.healthbag.feature.chat.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import com.bralatix.healthbag.core.ui.theme.HBTheme
import com.bralatix.healthbag.data.chat.ChatMessageDto

/**
 * Oldest message first; the list scrolls to the newest one whenever a message arrives.
 */
@Composable
fun ChatMessageList(messages: List<ChatMessageDto>, modifier: Modifier = Modifier) {
    val listState = rememberLazyListState()
    // Keyed on the list size, so it reruns when messages are added or removed but not when an
    // existing message changes. scrollToItem jumps without animation, and the empty check avoids
    // scrolling to index -1.
    LaunchedEffect(messages.size) {
        if (messages.isNotEmpty()) listState.scrollToItem(messages.lastIndex)
    }
    LazyColumn(
        state = listState,
        modifier = modifier,
        contentPadding = PaddingValues(horizontal = HBTheme.spacing.lg),
        verticalArrangement = Arrangement.spacedBy(HBTheme.spacing.sm),
    ) {
        // Keys must be unique; two messages with the same id would make LazyColumn throw.
        items(messages, key = { it.id }) { message -> ChatMessageBubble(message) }
    }
}
