/*
 * Gives composables a single entry point to the current spacing and radius scales held in
 * composition locals.
 */
package com.bralatix.healthbag.core.ui.theme

import androidx.compose.runtime.Composable

object HBTheme {
    val spacing: HBSpacing
        @Composable
        get() = LocalHBSpacing.current

    val radius: HBRadius
        @Composable
        get() = LocalHBRadius.current
}
