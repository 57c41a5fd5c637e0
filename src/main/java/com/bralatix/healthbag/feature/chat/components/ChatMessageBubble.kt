/*
 * Renders one chat message as a Compose layout and turns its raw creation timestamp into display
 * text. Two private helpers parse that string, trying offset, Instant and then local date-time
 * forms in order, and give an empty string when none succeeds. One helper yields a short
 * hour:minute label and the other a day.month.year label with the time. The composable picks one
 * of two layouts from the message kind. System messages become a centred pill with the full date
 * below it. All other messages become a capped-width bubble, aligned right when they are the
 * user's own and left otherwise, showing a sender line, the body and the short time.
 */
package com.bralatix.healthbag.feature.chat.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.bralatix.healthbag.core.ui.theme.HBColors
import com.bralatix.healthbag.data.chat.ChatMessageDto

import java.time.Instant
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * DateTimeFormatter is immutable and thread-safe, so these shared instances serve every call and
 * recomposition.
 */
private val timeFormatter: DateTimeFormatter = DateTimeFormatter.ofPattern("HH:mm")
private val dateTimeFormatter: DateTimeFormatter = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm")

// Tries offset, instant and local date-time forms in turn; empty string if none parses.
private fun formatEventTime(value: String?): String {
    if (value.isNullOrBlank()) return ""
    // The first parser that succeeds wins. The offset and Instant branches convert to the device
    // zone.
    return runCatching {
        OffsetDateTime.parse(value).atZoneSameInstant(ZoneId.systemDefault()).toLocalTime().format(timeFormatter)
    }.getOrElse {
        runCatching {
            Instant.parse(value).atZone(ZoneId.systemDefault()).toLocalTime().format(timeFormatter)
        }.getOrElse {
            runCatching {
                // A value without zone or offset is taken as already local and gets no zone shift.
                LocalDateTime.parse(value).toLocalTime().format(timeFormatter)
            }.getOrElse { "" }
        }
    }
}

/**
 * Same parse order and empty-string fallback as formatEventTime, but the result keeps the calendar
 * date.
 */
private fun formatDateTime(value: String?): String {
    if (value.isNullOrBlank()) return ""
    return runCatching {
        OffsetDateTime.parse(value).atZoneSameInstant(ZoneId.systemDefault()).toLocalDateTime().format(dateTimeFormatter)
    }.getOrElse {
        runCatching {
            Instant.parse(value).atZone(ZoneId.systemDefault()).toLocalDateTime().format(dateTimeFormatter)
        }.getOrElse {
            runCatching {
                // Unlike the two branches above, this one does no zone conversion, so the
                // wall-clock value appears as written.
                LocalDateTime.parse(value).format(dateTimeFormatter)
            }.getOrElse { "" }
        }
    }
}

@Composable
fun ChatMessageBubble(message: ChatMessageDto) {
    // This is an exact, case-sensitive match, so any other kind value falls through to the bubble
    // layout.
    val isSystem = message.kind == "system"
    val isOwn = message.isOwn
    // Both labels are derived up front; the system branch shows only fullDateTime and the bubble
    // branch only timeLabel.
    val timeLabel = formatEventTime(message.createdAt)
    val fullDateTime = formatDateTime(message.createdAt)

    if (isSystem) {
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.Top,
            ) {
                Surface(
                    shape = RoundedCornerShape(999.dp),
                    color = HBColors.Info.copy(alpha = 0.14f),
                ) {
                    Text(
                        text = message.text,
                        modifier = Modifier.padding(horizontal = 14.dp, vertical = 8.dp),
                        color = HBColors.Info,
                        fontWeight = FontWeight.Medium,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
            // The date row is left out when the timestamp is missing or unparseable, so the 6dp
            // spacing is not added under the pill.
            if (fullDateTime.isNotBlank()) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.Top,
                ) {
                    Text(
                        text = fullDateTime,
                        color = HBColors.MutedForeground,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        }
        // Returning here keeps the bubble layout below from also rendering for system messages.
        return
    }

    // Own messages invert the palette, with text in the Background colour on an Info fill; their
    // secondary text is that same colour at 78% alpha.
    val bubbleColor = if (isOwn) HBColors.Info else HBColors.Background
    val primaryTextColor = if (isOwn) HBColors.Background else HBColors.Foreground
    val secondaryTextColor = if (isOwn) {
        HBColors.Background.copy(alpha = 0.78f)
    } else {
        HBColors.MutedForeground
    }

    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = if (isOwn) Arrangement.End else Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        Surface(
            modifier = Modifier.widthIn(max = 300.dp),
            shape = RoundedCornerShape(22.dp),
            color = bubbleColor,
            tonalElevation = 0.dp,
            shadowElevation = 1.dp,
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(bubbleColor)
                    .padding(horizontal = 14.dp, vertical = 12.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                val senderName = buildString {
                    // A blank senderFullName falls back to "Вы" for own messages and "Система"
                    // otherwise. The role is appended after a middle dot only when it is
                    // non-blank, so name "A" with role "B" gives "A · B".
                    append(message.senderFullName.ifBlank { if (isOwn) "Вы" else "Система" })
                    if (message.senderRole.isNotBlank()) {
                        append(" · ")
                        append(message.senderRole)
                    }
                }
                Text(
                    text = senderName,
                    color = secondaryTextColor,
                    fontWeight = FontWeight.Medium,
                    style = MaterialTheme.typography.labelLarge,
                )
                Text(
                    text = message.text,
                    color = primaryTextColor,
                    style = MaterialTheme.typography.bodyLarge,
                )
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = if (isOwn) Arrangement.End else Arrangement.Start,
                    verticalAlignment = Alignment.Top,
                ) {
                    // When the timestamp did not parse, timeLabel is empty and this Text shows
                    // nothing, but its row still follows the 6dp spacing.
                    Text(
                        text = timeLabel,
                        color = secondaryTextColor,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        }
    }
}
