/*
 * Holds the BLE slot a measurement screen uses, with the display strings for its device card,
 * selection prompt and capture.
 */
package com.bralatix.healthbag.feature.measurements

import com.bralatix.healthbag.data.measurements.ble.PreferredBleSlot

data class MeasurementBleUiConfig(
    val slot: PreferredBleSlot,
    val deviceLabel: String,
    val cardTitle: String,
    val emptySelectionText: String,
    val chooseDevicePrompt: String,
    val captureTitle: String,
    val captureSubtitle: String,
)
