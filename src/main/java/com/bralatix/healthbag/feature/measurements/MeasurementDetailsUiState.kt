/*
 * Holds one immutable snapshot of a measurement details screen: loading, BLE connection
 * preparation, live capture progress with values and waveform, saving a captured draft, and a
 * selected session's details. As a data class, each change is a copy() with some fields replaced.
 */
package com.bralatix.healthbag.feature.measurements

import com.bralatix.healthbag.data.measurements.CapturedMeasurementDraft
import com.bralatix.healthbag.data.measurements.MeasurementDeviceCaptureState
import com.bralatix.healthbag.data.measurements.MeasurementLiveValue
import com.bralatix.healthbag.data.measurements.MeasurementLiveWaveform
import com.bralatix.healthbag.data.measurements.MeasurementScreenDto
import com.bralatix.healthbag.data.measurements.MeasurementSessionDetailDto
import com.bralatix.healthbag.data.measurements.ble.PreferredBleDevice
import com.bralatix.healthbag.data.measurements.ble.PreferredBleSlot
import java.time.OffsetDateTime

/**
 * Nothing here ties the flags together or keeps captureElapsedSeconds within the 90-second default
 * captureDurationSeconds. The anchor default is evaluated per construction, so a fresh state gets
 * the current offset time as ISO-8601 text, while copy() keeps the earlier anchor. Null fields
 * mean no screen, device, draft, selection or message yet.
 */
data class MeasurementDetailsUiState(
    val isLoading: Boolean = true,
    val isPreparingConnection: Boolean = false,
    val connectionReadyToStart: Boolean = false,
    val isConnectionDialogVisible: Boolean = false,
    val isCapturing: Boolean = false,
    val isSavingCapturedMeasurement: Boolean = false,
    val groupId: Int = 0,
    val primaryMetricId: Int = 0,
    val scale: String = "day",
    val anchor: String = OffsetDateTime.now().toString(),
    val screen: MeasurementScreenDto? = null,
    val preferredBleSlot: PreferredBleSlot? = null,
    val preferredBleDevice: PreferredBleDevice? = null,
    val pendingDraft: CapturedMeasurementDraft? = null,
    val selectedMeasurementSessionId: Int? = null,
    val selectedMeasurement: MeasurementSessionDetailDto? = null,
    val isLoadingSelectedMeasurement: Boolean = false,
    val captureDurationSeconds: Int = 90,
    val captureElapsedSeconds: Int = 0,
    val isCaptureProgressStarted: Boolean = false,
    val connectionTitle: String = "Подготовка подключения",
    val connectionDetail: String? = null,
    val liveValues: List<MeasurementLiveValue> = emptyList(),
    val liveWaveform: MeasurementLiveWaveform? = null,
    val deviceRecordedSeconds: Int? = null,
    val deviceCaptureState: MeasurementDeviceCaptureState? = null,
    val error: String? = null,
    val saveMessage: String? = null,
)
