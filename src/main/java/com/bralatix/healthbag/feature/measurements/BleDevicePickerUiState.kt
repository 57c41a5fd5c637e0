/*
 * Immutable snapshot that the device picker screen renders. It holds scan progress, discovered and
 * bonded device lists, the chosen address, the stored device for the active slot, and at most one
 * info and one error message. The defaults describe an idle picker that has found nothing.
 */
package com.bralatix.healthbag.feature.measurements

import com.bralatix.healthbag.data.measurements.ble.BleDiscoveredDevice
import com.bralatix.healthbag.data.measurements.ble.BondedBluetoothDevice
import com.bralatix.healthbag.data.measurements.ble.PreferredBleDevice
import com.bralatix.healthbag.data.measurements.ble.PreferredBleSlot

internal data class BleDevicePickerUiState(
    val isScanning: Boolean = false,
    val bleDevices: List<BleDiscoveredDevice> = emptyList(),
    val bondedDevices: List<BondedBluetoothDevice> = emptyList(),
    val selectedAddress: String? = null,
    val preferredDevice: PreferredBleDevice? = null,
    val slot: PreferredBleSlot = PreferredBleSlot.BLOOD_PRESSURE,
    val infoMessage: String? = null,
    val errorMessage: String? = null,
)
