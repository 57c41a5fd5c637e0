/*
 * Paints fading strips over the edges of a Box so that scrollable content seems to fade at its
 * borders. Call these functions inside a BoxScope after the scrolling child, because later Box
 * children draw on top of earlier ones. Each function places two strips on opposite edges, solid
 * at the edge and clear toward the middle.
 */
package com.bralatix.healthbag.core.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
fun BoxScope.VerticalScrollShadows(
    topColor: Color = Color.White,
    bottomColor: Color = Color.White
) {
    Box(
        Modifier
            .align(Alignment.TopCenter)
            .fillMaxWidth()
            .height(18.dp)
            .background(Brush.verticalGradient(listOf(topColor, Color.Transparent)))
    )
    // At 28 dp, this strip is deeper than the 18 dp top strip.
    Box(
        Modifier
            .align(Alignment.BottomCenter)
            .fillMaxWidth()
            .height(28.dp)
            .background(Brush.verticalGradient(listOf(Color.Transparent, bottomColor)))
    )
}

@Composable
fun BoxScope.HorizontalScrollShadows(
    leftColor: Color = Color.White,
    rightColor: Color = Color.White
) {
    // CenterStart and CenterEnd follow layout direction. The end strip is 22 dp wide, against 18
    // dp at the start.
    Box(
        Modifier
            .align(Alignment.CenterStart)
            .fillMaxHeight()
            .width(18.dp)
            .background(Brush.horizontalGradient(listOf(leftColor, Color.Transparent)))
    )
    Box(
        Modifier
            .align(Alignment.CenterEnd)
            .fillMaxHeight()
            .width(22.dp)
            .background(Brush.horizontalGradient(listOf(Color.Transparent, rightColor)))
    )
}
