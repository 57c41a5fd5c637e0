/*
 * Themed button. Outline gives an outlined button with a 1 dp border; Primary and Destructive give
 * a filled button. All variants share the medium rounded shape and pass onClick, enabled and
 * modifier straight through.
 */
package com.bralatix.healthbag.core.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.bralatix.healthbag.core.ui.theme.HBColors
import com.bralatix.healthbag.core.ui.theme.HBTheme

enum class HBButtonVariant { Primary, Outline, Destructive }

@Composable
fun HBButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    variant: HBButtonVariant = HBButtonVariant.Primary,
) {
    val shape = RoundedCornerShape(HBTheme.radius.md)
    when (variant) {
        HBButtonVariant.Outline -> OutlinedButton(
            onClick = onClick,
            modifier = modifier,
            enabled = enabled,
            shape = shape,
            border = BorderStroke(1.dp, HBColors.Border),
            colors = ButtonDefaults.outlinedButtonColors(contentColor = HBColors.Foreground),
        ) { Text(text) }
        else -> Button(
            onClick = onClick,
            modifier = modifier,
            enabled = enabled,
            shape = shape,
            colors = ButtonDefaults.buttonColors(
                containerColor = if (variant == HBButtonVariant.Destructive) HBColors.Destructive else HBColors.Primary,
                contentColor = HBColors.PrimaryForeground,
            ),
        ) { Text(text) }
    }
}
