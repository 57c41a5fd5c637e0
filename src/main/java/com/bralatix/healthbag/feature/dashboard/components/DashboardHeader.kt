/*
 * Draws the dashboard's top banner: a cropped background image behind a column holding the avatar
 * initial, a greeting built from firstName, and a slot supplied by the caller. The image uses
 * matchParentSize, so the banner's height comes from the column's content and padding, not from a
 * fixed value.
 */
package com.bralatix.healthbag.feature.dashboard.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.bralatix.healthbag.R
import com.bralatix.healthbag.core.ui.theme.HBTheme
import com.bralatix.healthbag.core.ui.theme.rememberHBAdaptiveMetrics

/**
 * The header image with the greeting and the patient's initial; content (the week selector) sits
 * at its bottom.
 */
@Composable
fun DashboardHeader(
    firstName: String = "",
    content: @Composable () -> Unit,
) {
    val adaptive = rememberHBAdaptiveMetrics()
    Box(Modifier.fillMaxWidth()) {
        Image(
            painter = painterResource(R.drawable.main_bg),
            contentDescription = null,
            contentScale = ContentScale.Crop,
            modifier = Modifier.matchParentSize(),
        )
        // The two padding calls add up. The first sets adaptive horizontal padding on both sides;
        // the second adds the adaptive top padding under the status bar and a fixed md gap at the
        // bottom.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .statusBarsPadding()
                .padding(horizontal = adaptive.headerHorizontalPadding)
                .padding(top = adaptive.headerTopPadding, bottom = HBTheme.spacing.md),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(
                    modifier = Modifier
                        .size(adaptive.avatarSize)
                        .background(Color.White.copy(alpha = 0.25f), CircleShape),
                    contentAlignment = Alignment.Center,
                ) {
                    // take(1) gives an empty string for an empty name instead of throwing, which
                    // leaves the circle blank. A lowercase first letter is shown upper-cased.
                    Text(firstName.take(1).uppercase(), color = Color.White, style = MaterialTheme.typography.titleMedium)
                }
                // A blank name, including one made only of spaces, drops the comma and the name
                // and shows the bare greeting.
                Text(
                    text = if (firstName.isBlank()) "Здравствуйте!" else "Здравствуйте, $firstName!",
                    color = Color.White,
                    style = MaterialTheme.typography.titleLarge,
                    modifier = Modifier.padding(start = 12.dp),
                )
            }
            // The slot comes last, with lg spacing above it, so it sits at the bottom of the
            // banner over the image.
            Box(Modifier.padding(top = HBTheme.spacing.lg)) { content() }
        }
    }
}
