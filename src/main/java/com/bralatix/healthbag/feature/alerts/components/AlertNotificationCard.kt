/*
 * Renders one notification as a clickable card with its title, an optional body and its creation
 * time. Unread items get a semibold title, so read state shows at a glance. Taps anywhere on the
 * card go to onClick, and the caller decides what a tap does.
 */
package com.bralatix.healthbag.feature.alerts.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.bralatix.healthbag.core.common.toUiDateTimeOrDash
import com.bralatix.healthbag.core.ui.components.HBCard
import com.bralatix.healthbag.data.notifications.NotificationDto

@Composable
fun AlertNotificationCard(
    item: NotificationDto,
    onClick: () -> Unit
) {
    // clickable comes after fillMaxWidth, so the tap target spans the card's full width.
    HBCard(modifier = Modifier.fillMaxWidth().clickable(onClick = onClick)) {
        Text(
            item.title,
            fontWeight = if (item.isRead) FontWeight.Normal else FontWeight.SemiBold,
            style = MaterialTheme.typography.titleMedium
        )
        // A blank body, including one that is only whitespace, is skipped entirely, so no empty
        // padded gap appears.
        if (item.body.isNotBlank()) {
            Text(item.body, modifier = Modifier.padding(top = 8.dp), style = MaterialTheme.typography.bodyMedium)
        }
        Text(
            text = item.createdAt.toUiDateTimeOrDash(),
            modifier = Modifier.padding(top = 8.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall
        )
    }
}
