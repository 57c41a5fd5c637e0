/*
 * Snapshot of a measurement connection; only step and title are required, and the rest default to
 * null or an empty list.
 */
package com.bralatix.healthbag.data.measurements

data class MeasurementConnectionStatus(
    val step: MeasurementConnectionStep,
    val title: String,
    val detail: String? = null,
    val liveValues: List<MeasurementLiveValue> = emptyList(),
    val liveWaveform: MeasurementLiveWaveform? = null,
    val deviceRecordedSeconds: Int? = null,
    val deviceCaptureState: MeasurementDeviceCaptureState? = null,
)
