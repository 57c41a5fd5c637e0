/*
 * Renders a chat screen from a view model's UI state. It collects that state, paints a background
 * image band, and lays a rounded sheet over it holding a title bar, an optional error card, the
 * message area and an input bar. Typing and sending go back to the view model through
 * onInputChange and send, and each state it then emits recomposes the screen.
 */
package com.bralatix.healthbag.feature.chat

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

import com.bralatix.healthbag.R
import com.bralatix.healthbag.core.ui.components.HBCard
import com.bralatix.healthbag.core.ui.components.HBTopBar
import com.bralatix.healthbag.core.ui.theme.HBTheme
import com.bralatix.healthbag.feature.chat.components.ChatInputBar
import com.bralatix.healthbag.feature.chat.components.ChatMessageList

@Composable
fun ChatScreen(
    viewModel: ChatViewModel,
) {
    // collectAsState subscribes while this composable is in composition, so every emitted state
    // recomposes the reads below.
    val uiState by viewModel.uiState.collectAsState()
    val spacing = HBTheme.spacing

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background),
    ) {
        Image(
            painter = painterResource(id = R.drawable.main_bg),
            contentDescription = null,
            modifier = Modifier
                .fillMaxWidth()
                .statusBarsPadding()
                .width(1.dp),
        )
        // Crop scaling fills the bounds without letterboxing, and the negative offset moves the
        // picture 48dp up so more of its lower part shows above the sheet.
        Image(
            painter = painterResource(id = R.drawable.main_bg),
            contentDescription = null,
            contentScale = ContentScale.Crop,
            modifier = Modifier
                .fillMaxWidth()
                .statusBarsPadding()
                .offset(y = (-48).dp),
        )

        // Padding comes before clip and background, so the rounded corners and fill start 132dp
        // down and the images stay visible above the sheet.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(top = 132.dp)
                .clip(RoundedCornerShape(topStart = 28.dp, topEnd = 28.dp))
                .background(MaterialTheme.colorScheme.background),
        ) {
            Column(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.spacedBy(spacing.sm),
            ) {
                // A blank or whitespace-only counterpart name falls back to a fixed title instead
                // of leaving the bar empty.
                HBTopBar(
                    title = uiState.counterpartName.ifBlank { "Куратор" },
                    modifier = Modifier.padding(start = spacing.lg, top = spacing.md, end = spacing.lg),
                )
                uiState.errorMessage?.let { error ->
                    HBCard(modifier = Modifier.padding(horizontal = spacing.lg)) {
                        Text(
                            text = error,
                            color = MaterialTheme.colorScheme.error,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                }
                // The spinner replaces the list only on a first load. Once messages exist, a
                // reload keeps them on screen instead of blanking them.
                if (uiState.isLoading && uiState.messages.isEmpty()) {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .weight(1f),
                        contentAlignment = Alignment.Center,
                    ) {
                        CircularProgressIndicator()
                    }
                } else {
                    // Both branches take weight(1f), so the middle area absorbs the leftover
                    // height and the input bar stays at the bottom of the column.
                    ChatMessageList(
                        messages = uiState.messages,
                        modifier = Modifier.weight(1f),
                    )
                }
                // The shown text is always the view model's input, so a keystroke appears only
                // after onInputChange updates the state and the new state is collected.
                ChatInputBar(
                    value = uiState.input,
                    isSending = uiState.isSending,
                    onInputChange = viewModel::onInputChange,
                    onSend = viewModel::send,
                    modifier = Modifier.padding(
                        start = spacing.lg,
                        top = spacing.xs,
                        end = spacing.lg,
                        bottom = spacing.sm,
                    ),
                )
            }
        }
    }
}
