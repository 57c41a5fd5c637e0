/*
 * Screen title shown as plain text in the large title style and the foreground colour. It fills
 * the width, has medium vertical padding, and has no actions or icons.
 */
package com.bralatix.healthbag.core.ui.components

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.bralatix.healthbag.core.ui.theme.HBColors
import com.bralatix.healthbag.core.ui.theme.HBTheme

@Composable
fun HBTopBar(title: String, modifier: Modifier = Modifier) {
    Text(
        text = title,
        style = MaterialTheme.typography.titleLarge,
        color = HBColors.Foreground,
        modifier = modifier
            .fillMaxWidth()
            .padding(vertical = HBTheme.spacing.md),
    )
}
