package com.bralatix.healthbag.feature.measurements

/**
 * One capture lasts 90 seconds, a minute and a half.
 */
private const val MEASUREMENT_CAPTURE_DURATION_SECONDS = 90
