/*
 * Supplies the non-list states of the alerts screen: a centered spinner while loading, a
 * placeholder card when there are no notifications, and a card showing an error message. None of
 * them holds state, so the caller picks which one to show.
 */
package com.bralatix.healthbag.feature.alerts.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.bralatix.healthbag.core.ui.components.HBCard

@Composable
fun AlertsLoadingState() {
    // fillMaxSize with centered arrangement puts the spinner in the middle of the parent's space.
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        CircularProgressIndicator()
    }
}

@Composable
fun EmptyAlertsCard(
    modifier: Modifier = Modifier
) {
    // The caller's modifier sizes the Box, and the card is centered inside it.
    Box(modifier = modifier, contentAlignment = Alignment.Center) {
        HBCard(modifier = Modifier.fillMaxWidth()) {
            Text("Notifications")
            Text(
                "No updates yet.",
                modifier = Modifier.padding(top = 8.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
    }
}

@Composable
fun AlertInlineError(message: String, modifier: Modifier = Modifier) {
    // Here the caller's modifier goes straight onto the card and is always extended with
    // fillMaxWidth.
    HBCard(modifier = modifier.fillMaxWidth()) {
        Text(
            text = message,
            color = MaterialTheme.colorScheme.error,
            style = MaterialTheme.typography.bodyMedium
        )
    }
}
