/*
 * A message field with a send button. The caller owns the text and receives each edit through
 * onInputChange and the send tap through onSend. isSending locks both controls, so the text cannot
 * change while a message is being sent.
 */
package com.bralatix.healthbag.feature.chat.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.bralatix.healthbag.core.ui.components.HBButton
import com.bralatix.healthbag.core.ui.theme.HBTheme
import com.bralatix.healthbag.core.ui.theme.rememberHBAdaptiveMetrics

@Composable
fun ChatInputBar(
    value: String,
    isSending: Boolean,
    onInputChange: (String) -> Unit,
    onSend: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val adaptive = rememberHBAdaptiveMetrics()
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(HBTheme.spacing.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The field takes the width the button leaves. It starts at the adaptive minimum height
        // and, since it is not single-line, grows as lines are added.
        OutlinedTextField(
            value = value,
            onValueChange = onInputChange,
            modifier = Modifier
                .weight(1f)
                .heightIn(min = adaptive.inputMinHeight),
            placeholder = { Text("Сообщение") },
            shape = RoundedCornerShape(HBTheme.radius.xl),
            enabled = !isSending,
        )
        // Sending is blocked for whitespace-only text such as "  ", as well as during a send.
        HBButton(
            text = "Отправить",
            onClick = onSend,
            enabled = !isSending && value.isNotBlank(),
        )
    }
}
