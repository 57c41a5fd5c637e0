/*
 * One bottom-bar tab, whose badge count defaults to zero.
 */
package com.bralatix.healthbag.core.navigation

import androidx.compose.ui.graphics.vector.ImageVector

data class BottomNavItem(
    val route: String,
    val title: String,
    val icon: ImageVector,
    val badgeCount: Int = 0
)
