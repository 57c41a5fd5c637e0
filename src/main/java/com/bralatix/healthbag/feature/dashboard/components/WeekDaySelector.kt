/*
 * Draws a row of equal-width day tiles, one per entry in days, and shades the tile whose position
 * equals selectedIndex. A tap reports that tile's index through onSelect. The caller holds the
 * selection, so the shading only moves when a new selectedIndex is passed back in. Padding,
 * spacing, aspect ratio, corner radii, type sizes and dot sizes all come from the adaptive metrics
 * or its compact-width flag.
 */
package com.bralatix.healthbag.feature.dashboard.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex

import com.bralatix.healthbag.core.ui.theme.HBColors
import com.bralatix.healthbag.core.ui.theme.rememberHBAdaptiveMetrics
import com.bralatix.healthbag.feature.dashboard.model.DayTileUi

@Composable
internal fun WeekDaySelector(
    days: List<DayTileUi>,
    selectedIndex: Int,
    onSelect: (Int) -> Unit,
) {
    // Read once per composition. Every compact-versus-wide choice below branches on this one
    // value, so all tiles share the same sizing.
    val metrics = rememberHBAdaptiveMetrics()

    // zIndex(1f) draws this row above siblings of lower zIndex in the same parent, so the tile
    // shadows are not painted over by neighbouring content.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = metrics.horizontalPadding)
            .zIndex(1f),
        horizontalArrangement = Arrangement.spacedBy(metrics.weekDaySpacing),
        verticalAlignment = Alignment.Top,
    ) {
        // The selection is matched by list position, not by day content. If selectedIndex is
        // negative or past the end, no tile is shaded, and nothing here stops that.
        days.forEachIndexed { index, day ->
            val selected = index == selectedIndex

            // weight(1f) splits the width equally, and aspectRatio then sets the height from it.
            // For example, a 60 dp wide tile with a ratio of 0.75 is 80 dp tall. The shadow comes
            // before clip and uses clip = false, so it is drawn outside the rounded bounds. clip
            // comes before clickable, so the press feedback stays inside the corners.
            Surface(
                modifier = Modifier
                    .weight(1f)
                    .shadow(
                        elevation = 3.dp,
                        shape = RoundedCornerShape(if (metrics.isCompactWidth) 12.dp else 14.dp),
                        clip = false,
                        ambientColor = Color.Black.copy(alpha = 0.7f),
                        spotColor = Color.Black.copy(alpha = 0.7f),
                    )
                    .aspectRatio(metrics.weekDayAspectRatio)
                    .clip(RoundedCornerShape(if (metrics.isCompactWidth) 12.dp else 14.dp))
                    .clickable { onSelect(index) },
                shape = RoundedCornerShape(if (metrics.isCompactWidth) 12.dp else 14.dp),
                color = if (selected) HBColors.Info else Color.White,
            ) {
                // The content is centred vertically within the fixed-ratio tile. Tighter padding
                // on compact widths leaves room for the text.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(
                            horizontal = if (metrics.isCompactWidth) 2.dp else 4.dp,
                            vertical = if (metrics.isCompactWidth) 6.dp else 8.dp,
                        ),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Center,
                ) {
                    // On the selected tile the short label is dimmed white, so it stands out less
                    // than the day number below it.
                    Text(
                        text = day.dayShort,
                        color = if (selected) Color.White.copy(alpha = 0.7f) else HBColors.MutedForeground,
                        style = MaterialTheme.typography.labelSmall,
                    )

                    Spacer(modifier = Modifier.height(2.dp))

                    // The day number uses the larger title style unless the width is compact.
                    Text(
                        text = day.dayNumber.toString(),
                        color = if (selected) Color.White else HBColors.Foreground,
                        style = if (metrics.isCompactWidth) {
                            MaterialTheme.typography.titleSmall
                        } else {
                            MaterialTheme.typography.titleMedium
                        },
                    )

                    Spacer(modifier = Modifier.height(if (metrics.isCompactWidth) 3.dp else 4.dp))

                    // With no markers, a 4 dp spacer stands in for the dot row. This keeps the
                    // centred text in about the same place as on tiles that have dots.
                    if (day.markers.isEmpty()) {
                        Spacer(modifier = Modifier.height(4.dp))
                    } else {
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(3.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // At most the first three markers are drawn. Any beyond that are
                            // dropped without a trace. Each one is painted as a small circular
                            // dot.
                            day.markers.take(3).forEach { marker ->
                                Box(
                                    modifier = Modifier
                                        .size(if (metrics.isCompactWidth) 4.dp else 5.dp)
                                        .clip(CircleShape)
                                        .background(marker),
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}
