/*
 * Drives a Bluetooth device picker. At construction it reads the active slot and its stored
 * device, then loads bonded devices straight away; BLE scans run only when asked for. Every change
 * goes through one MutableStateFlow, replaced by copy and exposed read-only as uiState. Saving
 * resolves the selected address against the current scan and bonded lists before writing to the
 * store, so select must come first with an address those lists contain.
 */
package com.bralatix.healthbag.feature.measurements

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope

import com.bralatix.healthbag.data.measurements.ble.BleDeviceScanner
import com.bralatix.healthbag.data.measurements.ble.BleDiscoveredDevice
import com.bralatix.healthbag.data.measurements.ble.BondedBluetoothDevice
import com.bralatix.healthbag.data.measurements.ble.PreferredBleDevice
import com.bralatix.healthbag.data.measurements.ble.PreferredBleDeviceStore
import com.bralatix.healthbag.data.measurements.ble.PreferredBleSlot

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

internal class BleDevicePickerViewModel(
    private val scanner: BleDeviceScanner,
    private val preferredBleDeviceStore: PreferredBleDeviceStore,
) : ViewModel() {
    /**
     * Read once, so a later change of the store's active slot does not reach this instance.
     */
    private val initialSlot: PreferredBleSlot = preferredBleDeviceStore.currentActivePickerSlot()
    /**
     * Seeding selectedAddress from the stored device makes an already-saved device show as chosen
     * when the picker opens.
     */
    private val _uiState = MutableStateFlow(
        BleDevicePickerUiState(
            preferredDevice = preferredBleDeviceStore.get(initialSlot),
            selectedAddress = preferredBleDeviceStore.get(initialSlot)?.address,
            slot = initialSlot,
        ),
    )
    val uiState: StateFlow<BleDevicePickerUiState> = _uiState.asStateFlow()

    /**
     * Runs synchronously in the constructor, so uiState already carries the bonded list or its
     * error before anyone collects it.
     */
    init {
        loadBondedDevices()
    }

    fun startScan() {
        // A call made while a scan is running is ignored.
        if (_uiState.value.isScanning) {
            return
        }

        viewModelScope.launch {
            // Old results and messages are cleared first, so a stale list or message is not shown
            // while the new scan runs.
            _uiState.update {
                it.copy(
                    isScanning = true,
                    bleDevices = emptyList(),
                    errorMessage = null,
                    infoMessage = null,
                )
            }

            // Refreshing bonded devices before the scan means the summary message counts both
            // lists.
            loadBondedDevices()
            val result = scanner.scanDevices()

            // On success the message uses state.bondedDevices inside update, which is the list
            // just reloaded. On failure the error is the throwable's message, or a fixed fallback
            // when that is null, and infoMessage is left as it was.
            result.fold(
                onSuccess = { devices ->
                    _uiState.update { state ->
                        state.copy(
                            isScanning = false,
                            bleDevices = devices,
                            infoMessage = buildInfoMessage(
                                bleDevices = devices,
                                bondedDevices = state.bondedDevices,
                            ),
                            errorMessage = null,
                        )
                    }
                },
                onFailure = { throwable ->
                    _uiState.update { state ->
                        state.copy(
                            isScanning = false,
                            bleDevices = emptyList(),
                            errorMessage = throwable.message ?: "Не удалось найти BLE-устройства.",
                        )
                    }
                },
            )
        }
    }

    fun refreshBondedDevices() {
        loadBondedDevices()
    }

    /**
     * The address is not checked here; saveSelection rejects one that neither list contains.
     */
    fun select(address: String) {
        _uiState.update {
            it.copy(
                selectedAddress = address,
                errorMessage = null,
            )
        }
    }

    fun saveSelection(): Boolean {
        // With nothing selected it returns false and leaves the store untouched.
        val address = _uiState.value.selectedAddress ?: return false
        val slot = _uiState.value.slot
        val fromBle = _uiState.value.bleDevices
            .firstOrNull { it.address == address }
        val fromBonded = _uiState.value.bondedDevices
            .firstOrNull { it.address == address }
        // A scan result wins over a bonded entry with the same address. An address found in
        // neither list returns false and nothing is saved.
        val selectedName = when {
            fromBle != null -> fromBle.name
            fromBonded != null -> fromBonded.name
            else -> return false
        }

        preferredBleDeviceStore.save(
            slot = slot,
            device = PreferredBleDevice(
                address = address,
                name = selectedName,
            ),
        )
        // preferredDevice is read back from the store rather than taken from the object just
        // built, so the state shows what the store holds.
        _uiState.update {
            it.copy(
                preferredDevice = preferredBleDeviceStore.get(slot),
                selectedAddress = address,
                infoMessage = "Устройство сохранено.",
                errorMessage = null,
            )
        }
        return true
    }

    fun clearSelection() {
        val slot = _uiState.value.slot
        // Only the current slot is cleared; other slots keep their devices.
        preferredBleDeviceStore.clear(slot)
        _uiState.update {
            it.copy(
                preferredDevice = null,
                selectedAddress = null,
                infoMessage = "Выбранное устройство очищено.",
                errorMessage = null,
            )
        }
    }

    /**
     * Success replaces the list and clears errorMessage. Failure empties the list but keeps the
     * current infoMessage.
     */
    private fun loadBondedDevices() {
        val result = scanner.getBondedDevices()

        result.fold(
            onSuccess = { devices ->
                _uiState.update { state ->
                    state.copy(
                        bondedDevices = devices,
                        infoMessage = buildInfoMessage(
                            bleDevices = state.bleDevices,
                            bondedDevices = devices,
                        ),
                        errorMessage = null,
                    )
                }
            },
            onFailure = { throwable ->
                _uiState.update {
                    it.copy(
                        bondedDevices = emptyList(),
                        errorMessage = throwable.message
                            ?: "Не удалось прочитать сопряжённые устройства.",
                    )
                }
            },
        )
    }

    private fun buildInfoMessage(
        bleDevices: List<BleDiscoveredDevice>,
        bondedDevices: List<BondedBluetoothDevice>,
    ): String {
        // Only when both lists are empty. One found device of either kind switches to the counts.
        if (bleDevices.isEmpty() && bondedDevices.isEmpty()) {
            return "Устройства не найдены."
        }

        // For example, 3 scanned and 2 bonded devices give "BLE найдено: 3 · Сопряжённых: 2".
        return buildString {
            append("BLE найдено: ")
            append(bleDevices.size)
            append(" · ")
            append("Сопряжённых: ")
            append(bondedDevices.size)
        }
    }

    companion object {
        fun factory(
            scanner: BleDeviceScanner,
            preferredBleDeviceStore: PreferredBleDeviceStore,
        ): ViewModelProvider.Factory {
            // Ignores modelClass and always builds this view model from the captured scanner and
            // store.
            return object : ViewModelProvider.Factory {
                @Suppress("UNCHECKED_CAST")
                override fun <T : ViewModel> create(modelClass: Class<T>): T {
                    return BleDevicePickerViewModel(
                        scanner = scanner,
                        preferredBleDeviceStore = preferredBleDeviceStore,
                    ) as T
                }
            }
        }
    }
}
