/*
 * Card container drawn as a Surface with extra-large rounded corners, the card colour, a 1 dp
 * border and a light shadow. Its children are laid out in a padded Column.
 */
package com.bralatix.healthbag.core.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.bralatix.healthbag.core.ui.theme.HBColors
import com.bralatix.healthbag.core.ui.theme.HBTheme

/**
 * White card with a thin border; its children stack vertically.
 */
@Composable
fun HBCard(
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(HBTheme.radius.xxl),
        color = HBColors.Card,
        shadowElevation = 1.dp,
        border = BorderStroke(1.dp, HBColors.Border),
    ) {
        // The caller's modifier stays on the Surface, and the large padding is applied inside it,
        // so the padding never shrinks the border or the shadow.
        Column(modifier = Modifier.padding(HBTheme.spacing.lg), content = content)
    }
}
