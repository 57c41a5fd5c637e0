/*
 * Pairs labeled integer samples with their rate; totalSamples defaults to the list's size.
 */
package com.bralatix.healthbag.data.measurements

data class MeasurementLiveWaveform(
    val label: String,
    val samples: List<Int>,
    val sampleRateHz: Int,
    val totalSamples: Int = samples.size,
)
