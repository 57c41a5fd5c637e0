package com.bralatix.healthbag.feature.profile.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import com.bralatix.healthbag.core.ui.components.HBCard
import com.bralatix.healthbag.core.ui.theme.HBColors
import com.bralatix.healthbag.core.ui.theme.HBTheme

/**
 * A tappable profile card: optional leading icon, title and subtitle, and a chevron in CHEVRON
 * mode.
 */
@Composable
fun ProfileActionCard(
    title: String,
    subtitle: String?,
    trailingMode: ProfileTrailingMode,
    onClick: () -> Unit,
    leadingIcon: ImageVector? = null,
    leadingTint: Color = HBColors.Foreground,
) {
    HBCard(Modifier.fillMaxWidth().clickable(onClick = onClick)) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(HBTheme.spacing.md),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (trailingMode == ProfileTrailingMode.CUSTOM_ICON && leadingIcon != null) {
                Icon(leadingIcon, contentDescription = null, tint = leadingTint)
            }
            Column(Modifier.weight(1f)) {
                Text(title, style = MaterialTheme.typography.titleMedium)
                subtitle?.let { Text(it, style = MaterialTheme.typography.bodySmall, color = HBColors.MutedForeground) }
            }
            if (trailingMode == ProfileTrailingMode.CHEVRON) {
                Icon(Icons.AutoMirrored.Outlined.KeyboardArrowRight, contentDescription = null, tint = HBColors.MutedForeground)
            }
        }
    }
}
