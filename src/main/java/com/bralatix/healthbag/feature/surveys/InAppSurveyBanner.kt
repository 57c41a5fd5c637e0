/*
 * Draws a full-width survey prompt card with a notification icon, a title above a muted subtitle,
 * and a close control at the end. A tap on the card calls onOpen and a tap on the close box calls
 * onClose. The caller owns both actions and decides whether the banner stays on screen.
 */
package com.bralatix.healthbag.feature.surveys

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.NotificationsNone
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.bralatix.healthbag.core.ui.components.HBCard
import com.bralatix.healthbag.core.ui.theme.HBColors
import com.bralatix.healthbag.core.ui.theme.HBTheme

@Composable
fun InAppSurveyBanner(
    title: String,
    subtitle: String,
    onOpen: () -> Unit,
    onClose: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Clickable comes after the caller's modifier, so any padding passed in lies outside the
    // tappable area.
    HBCard(
        modifier = modifier
            .fillMaxWidth()
            .clickable(onClick = onOpen),
    ) {
        // Top alignment keeps both icons level with the title when the subtitle wraps onto several
        // lines.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(HBTheme.spacing.md),
            verticalAlignment = Alignment.Top,
        ) {
            Icon(
                imageVector = Icons.Outlined.NotificationsNone,
                contentDescription = null,
                tint = HBColors.Info,
            )
            // Weight 1f gives the text all the width left after the two icons, which pins the
            // close control to the end of the row.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(HBTheme.spacing.xs),
            ) {
                Text(title, style = MaterialTheme.typography.titleSmall)
                Text(
                    subtitle,
                    style = MaterialTheme.typography.bodySmall,
                    color = HBColors.MutedForeground,
                )
            }
            // The close box handles its own tap first, so pressing close fires onClose without
            // also opening the survey.
            Box(
                modifier = Modifier
                    .size(HBTheme.spacing.xl)
                    .clickable(onClick = onClose),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    imageVector = Icons.Outlined.Close,
                    contentDescription = null,
                    tint = HBColors.MutedForeground,
                )
            }
        }
    }
}
