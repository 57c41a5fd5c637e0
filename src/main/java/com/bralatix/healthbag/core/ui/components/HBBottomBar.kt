/*
 * Draws a floating bottom navigation bar: a rounded white card, inset from the screen edges and
 * the system navigation bar, holding one circular button per BottomNavItem spread across a row.
 * HBBottomBar takes its sizes and paddings from rememberHBAdaptiveMetrics and marks an item
 * selected when its route equals currentRoute. It passes that item's route back through
 * onItemClick when the item is tapped. BottomBarItem draws the circle, tints it by selection, and
 * overlays a count badge when the count is positive.
 */
package com.bralatix.healthbag.core.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.bralatix.healthbag.core.navigation.BottomNavItem
import com.bralatix.healthbag.core.ui.theme.HBColors
import com.bralatix.healthbag.core.ui.theme.rememberHBAdaptiveMetrics

/**
 * A null currentRoute matches no item, so every button draws unselected; items sharing a route
 * would all show as selected together.
 */
@Composable
fun HBBottomBar(
    items: List<BottomNavItem>,
    currentRoute: String?,
    onItemClick: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // One metrics object sets the outer inset, the card radius and each item's hit and circle
    // size, so the whole bar scales together.
    val adaptive = rememberHBAdaptiveMetrics()
    Box(
        modifier = modifier
            .fillMaxWidth()
            .navigationBarsPadding()
            .padding(
                horizontal = adaptive.bottomBarOuterHorizontalPadding,
                vertical = adaptive.bottomBarOuterVerticalPadding
            ),
        contentAlignment = Alignment.BottomCenter
    ) {
        // The shadow and the Surface share this shape, so the drop shadow follows the card's
        // rounded outline.
        val barShape = RoundedCornerShape(adaptive.bottomBarContainerRadius)

        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .shadow(
                    elevation = 12.dp,
                    shape = barShape,
                    clip = false,
                    ambientColor = Color.Black.copy(alpha = 0.5f),
                    spotColor = Color.Black.copy(alpha = 0.5f)
                ),
            shape = barShape,
            color = Color.White
        ) {
            // Inner padding shrinks on compact screens, e.g. 12 by 8 dp when both width and height
            // are compact versus 18 by 10 dp otherwise; SpaceBetween pins the first and last items
            // to the edges.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(
                        horizontal = if (adaptive.isCompactWidth) 12.dp else 18.dp,
                        vertical = if (adaptive.isCompactHeight) 8.dp else 10.dp
                    ),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The tap lambda is remembered with onItemClick and item as keys, so each item
                // keeps the same callback instance across recompositions until one of those
                // changes.
                items.forEach { item ->
                    val onTap = remember(onItemClick, item) {
                        { onItemClick(item.route) }
                    }
                    BottomBarItem(
                        icon = item.icon,
                        title = item.title,
                        selected = currentRoute == item.route,
                        badgeCount = item.badgeCount,
                        onClick = onTap,
                        hitSize = adaptive.bottomBarHitSize,
                        itemSize = adaptive.bottomBarItemSize
                    )
                }
            }
        }
    }
}

/**
 * The outer box is hitSize wide and centres the circle; the badge aligns to this outer box's
 * top-right corner, so its position depends on hitSize, not itemSize.
 */
@Composable
private fun BottomBarItem(
    icon: ImageVector,
    title: String,
    selected: Boolean,
    badgeCount: Int,
    onClick: () -> Unit,
    hitSize: Dp,
    itemSize: Dp,
) {
    // Passing this source with indication = null means taps show no ripple; only the fill color
    // signals selection.
    val interactionSource = remember { MutableInteractionSource() }
    Box(
        modifier = Modifier.size(hitSize),
        contentAlignment = Alignment.Center,
    ) {
        // The shadow comes before clip so it is drawn outside the circle instead of being cut off;
        // the clickable area is this itemSize box, not the larger hitSize box.
        Box(
            modifier = Modifier
                .size(itemSize)
                .shadow(
                    elevation = 2.dp,
                    shape = CircleShape,
                    clip = false,
                    ambientColor = Color.Black.copy(alpha = 0.7f),
                    spotColor = Color.Black.copy(alpha = 0.7f)
                )
                .clip(CircleShape)
                .clickable(
                    interactionSource = interactionSource,
                    indication = null,
                    onClick = onClick,
                )
                .background(
                    color = if (selected) HBColors.Info else Color.White,
                    shape = CircleShape
                ),
            contentAlignment = Alignment.Center,
        ) {
            // A circle under 52 dp gets a 22 dp icon, e.g. 48 dp gives 22 dp and 52 dp gives 24
            // dp; the title is used only as the accessibility description.
            Icon(
                imageVector = icon,
                contentDescription = title,
                modifier = Modifier.size(if (itemSize < 52.dp) 22.dp else 24.dp),
                tint = if (selected) Color.White else Color(0xFF64748B)
            )
        }

        // A count of zero or below hides the badge entirely.
        if (badgeCount > 0) {
            Surface(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(top = 4.dp, end = 2.dp),
                shape = CircleShape,
                color = HBColors.Destructive
            ) {
                Box(
                    modifier = Modifier.size(width = 22.dp, height = 22.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    // Counts above 99 print as "99+", e.g. 150 shows "99+" while 99 still shows
                    // "99", keeping the text inside the fixed 22 dp circle.
                    Text(
                        text = if (badgeCount > 99) "99+" else badgeCount.toString(),
                        color = Color.White,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
            }
        }
    }
}
