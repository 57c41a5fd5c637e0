/*
 * Shared Compose pieces for profile screens: a title bar with a back arrow, and full-width cards
 * built on HBCard that stack text with theme spacing. ProfileKeyValueCard draws each label/value
 * pair through ProfileInfoRow, which splits the row width between label and value. Spacing comes
 * from HBTheme and the muted and warning colors from HBColors. None of these composables holds
 * state; callers pass text and the back callback.
 */
package com.bralatix.healthbag.feature.profile.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.WarningAmber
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
fun ProfileSectionTopBar(title: String, onBack: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(HBTheme.spacing.md),
    ) {
        // The back control is a text arrow made clickable, so only the glyph's own small area
        // triggers onBack.
        Text(
            text = "←",
            style = MaterialTheme.typography.titleLarge,
            modifier = Modifier.clickable(onClick = onBack),
        )
        Text(title, style = MaterialTheme.typography.titleLarge)
    }
}

@Composable
fun SectionTextCard(title: String, text: String) {
    HBCard(Modifier.fillMaxWidth()) {
        Text(title, style = MaterialTheme.typography.titleMedium)
        Spacer(Modifier.size(HBTheme.spacing.md))
        Text(text, style = MaterialTheme.typography.bodyMedium)
    }
}

/**
 * Differs from SectionTextCard only by a smaller gap and a muted body color.
 */
@Composable
fun EmptyStateCard(title: String, text: String) {
    HBCard(Modifier.fillMaxWidth()) {
        Text(title, style = MaterialTheme.typography.titleMedium)
        Spacer(Modifier.size(HBTheme.spacing.sm))
        Text(text, style = MaterialTheme.typography.bodyMedium, color = HBColors.MutedForeground)
    }
}

@Composable
fun NotReadyCard(
    description: String,
    note: String? = null,
) {
    HBCard(Modifier.fillMaxWidth()) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(HBTheme.spacing.md),
            verticalAlignment = Alignment.Top,
        ) {
            // A null contentDescription leaves the icon out of accessibility, so screen readers
            // get only the description text.
            Icon(
                imageVector = Icons.Outlined.WarningAmber,
                contentDescription = null,
                tint = HBColors.Warning,
            )
            Column(verticalArrangement = Arrangement.spacedBy(HBTheme.spacing.sm)) {
                Text(description, style = MaterialTheme.typography.bodyMedium)
                // A null note shows just the description, but an empty string still adds an empty
                // Text and its spacing.
                if (note != null) {
                    Text(note, style = MaterialTheme.typography.bodySmall, color = HBColors.MutedForeground)
                }
            }
        }
    }
}

@Composable
fun ProfileKeyValueCard(title: String, rows: List<Pair<String, String>>) {
    HBCard(Modifier.fillMaxWidth()) {
        Text(title, style = MaterialTheme.typography.titleMedium)
        Spacer(Modifier.size(HBTheme.spacing.md))
        // For three rows this adds two spacers; with an empty list only the title and its spacer
        // appear.
        rows.forEachIndexed { idx, kv ->
            ProfileInfoRow(kv.first, kv.second)
            if (idx != rows.lastIndex) Spacer(Modifier.size(HBTheme.spacing.sm))
        }
    }
}

@Composable
fun ProfileInfoRow(label: String, value: String) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(HBTheme.spacing.md),
        verticalAlignment = Alignment.Top,
    ) {
        // The 0.44 and 0.56 weights divide the width left after the md gap, so long text wraps
        // inside its own column and Top alignment keeps first lines level.
        Text(
            label,
            modifier = Modifier.weight(0.44f),
            style = MaterialTheme.typography.bodyMedium,
            color = HBColors.MutedForeground,
        )
        Text(
            value,
            modifier = Modifier.weight(0.56f),
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}
