/*
 * Holds the result of one ECG analysis as immutable values: text assessments, a beat count,
 * optional numeric metrics and a list of suspicions.
 */
package com.bralatix.healthbag.data.measurements.ble

/**
 * Only the four assessment strings, the beat count and the limitations are required; metrics left
 * out stay null and counts stay 0, so callers must null-check them.
 */
data class EcgSignalAnalysis(
    val preliminaryConclusion: String,
    val rateAssessment: String,
    val rhythmAssessment: String,
    val signalQuality: String,
    val detectedBeats: Int,
    val calculatedHeartRate: Double? = null,
    val rrVariabilityPercent: Double? = null,
    val sdnnMs: Double? = null,
    val rmssdMs: Double? = null,
    val pnn50Percent: Double? = null,
    val medianRrMs: Double? = null,
    val minRrMs: Double? = null,
    val maxRrMs: Double? = null,
    val pauseCount: Int = 0,
    val prematurePatternCount: Int = 0,
    val medianQrsMs: Double? = null,
    val confidencePercent: Int = 0,
    val suspicions: List<String> = emptyList(),
    val analysisLimitations: String
)
