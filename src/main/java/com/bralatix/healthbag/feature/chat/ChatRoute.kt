/*
 * Shows the chat screen bound to the given view model.
 */
package com.bralatix.healthbag.feature.chat

import androidx.compose.runtime.Composable

@Composable
fun ChatRoute(
    viewModel: ChatViewModel
) {
    ChatScreen(viewModel = viewModel)
}
