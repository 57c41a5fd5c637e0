/*
 * Shared enter and exit animations for forward and back navigation. Each one pairs a horizontal
 * slide with a fade over the same tween.
 */
package com.bralatix.healthbag.core.navigation

import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.core.tween

/**
 * tween takes milliseconds, so every transition lasts 180 ms.
 */
private const val NAV_DURATION = 180

object NavTransitions {
    /**
     * The incoming screen starts a third of the width to the right, so a width of 1080 starts at
     * 360.
     */
    val forwardEnter: EnterTransition =
        slideInHorizontally(
            animationSpec = tween(NAV_DURATION)
        ) { fullWidth ->
            fullWidth / 3
        } + fadeIn(
            animationSpec = tween(NAV_DURATION)
        )

    /**
     * The outgoing screen shifts only a sixth left, so 1080 ends at -180.
     */
    val forwardExit: ExitTransition =
        slideOutHorizontally(
            animationSpec = tween(NAV_DURATION)
        ) { fullWidth ->
            -fullWidth / 6
        } + fadeOut(
            animationSpec = tween(NAV_DURATION)
        )

    /**
     * Back mirrors forward, and the returning screen comes in from the left.
     */
    val backEnter: EnterTransition =
        slideInHorizontally(
            animationSpec = tween(NAV_DURATION)
        ) { fullWidth ->
            -fullWidth / 3
        } + fadeIn(
            animationSpec = tween(NAV_DURATION)
        )

    /**
     * The leaving screen drifts right by a sixth.
     */
    val backExit: ExitTransition =
        slideOutHorizontally(
            animationSpec = tween(NAV_DURATION)
        ) { fullWidth ->
            fullWidth / 6
        } + fadeOut(
            animationSpec = tween(NAV_DURATION)
        )
}
