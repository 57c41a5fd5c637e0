/*
 * Holds app-wide constants, here the minimum splash screen display time.
 */
package com.bralatix.healthbag.core.common

object AppConstants {

    const val SPLASH_MIN_DURATION_MS: Long = 2_500L
}
