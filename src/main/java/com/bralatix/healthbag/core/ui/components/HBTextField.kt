/*
 * Outlined text field with a text label and the theme's medium rounded corners. It keeps no state
 * of its own, so the caller must hold value and update it from onValueChange.
 */
package com.bralatix.healthbag.core.ui.components

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.bralatix.healthbag.core.ui.theme.HBTheme

@Composable
fun HBTextField(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    label: String,
    singleLine: Boolean = true,
) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier,
        label = { Text(label) },
        singleLine = singleLine,
        shape = RoundedCornerShape(HBTheme.radius.md),
    )
}
