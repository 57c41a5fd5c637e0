/*
 * Keeps the chosen BLE device for each of three measurement slots, and the slot a device picker is
 * currently filling, in private SharedPreferences, and mirrors each value into a StateFlow. The
 * flows are seeded from preferences during construction. After that, save, clear and
 * setActivePickerSlot queue a preference write with apply() and then set the matching flow, so
 * observers see the change at once. All reads go to the in-memory flow values, not to preferences.
 */
package com.bralatix.healthbag.data.measurements.ble

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class PreferredBleDeviceStore(context: Context) {
    private val prefs: SharedPreferences =
        context.getSharedPreferences("preferred_ble_devices", Context.MODE_PRIVATE)

    /**
     * Must stay declared above _activePickerSlot, because property initializers run in declaration
     * order and loadActivePickerSlot reads this key.
     */
    private val pickerSlotKey = "picker.slot"

    /**
     * Read from preferences only once; after construction the value changes only through save and
     * clear.
     */
    private val _bloodPressureDevice = MutableStateFlow(load(PreferredBleSlot.BLOOD_PRESSURE))
    val bloodPressureDevice: StateFlow<PreferredBleDevice?> = _bloodPressureDevice.asStateFlow()

    private val _ecgDevice = MutableStateFlow(load(PreferredBleSlot.ECG))
    val ecgDevice: StateFlow<PreferredBleDevice?> = _ecgDevice.asStateFlow()

    private val _pulseOximeterDevice = MutableStateFlow(load(PreferredBleSlot.PULSE_OXIMETER))
    val pulseOximeterDevice: StateFlow<PreferredBleDevice?> = _pulseOximeterDevice.asStateFlow()

    private val _activePickerSlot = MutableStateFlow(loadActivePickerSlot())
    val activePickerSlot: StateFlow<PreferredBleSlot> = _activePickerSlot.asStateFlow()

    fun save(slot: PreferredBleSlot, device: PreferredBleDevice) {
        prefs.edit()
            .putString(slot.addressKey, device.address)
            .putString(slot.nameKey, device.name)
            .apply()
        // apply() returns before the disk write finishes, so the flow may update before the data
        // is persisted.
        updateFlow(slot, device)
    }

    fun clear(slot: PreferredBleSlot) {
        prefs.edit()
            .remove(slot.addressKey)
            .remove(slot.nameKey)
            .apply()
        updateFlow(slot, null)
    }

    /**
     * Answers from the flows, so it reflects the latest save or clear even if that write is still
     * pending.
     */
    fun get(slot: PreferredBleSlot): PreferredBleDevice? = when (slot) {
        PreferredBleSlot.BLOOD_PRESSURE -> _bloodPressureDevice.value
        PreferredBleSlot.ECG -> _ecgDevice.value
        PreferredBleSlot.PULSE_OXIMETER -> _pulseOximeterDevice.value
    }

    fun setActivePickerSlot(slot: PreferredBleSlot) {
        prefs.edit()
            .putString(pickerSlotKey, slot.name)
            .apply()
        _activePickerSlot.value = slot
    }

    fun currentActivePickerSlot(): PreferredBleSlot = _activePickerSlot.value

    // Per-slot shortcuts for save, clear and get.
    fun saveBloodPressureDevice(device: PreferredBleDevice) = save(PreferredBleSlot.BLOOD_PRESSURE, device)
    fun clearBloodPressureDevice() = clear(PreferredBleSlot.BLOOD_PRESSURE)
    fun currentBloodPressureDevice(): PreferredBleDevice? = get(PreferredBleSlot.BLOOD_PRESSURE)

    fun saveEcgDevice(device: PreferredBleDevice) = save(PreferredBleSlot.ECG, device)
    fun clearEcgDevice() = clear(PreferredBleSlot.ECG)
    fun currentEcgDevice(): PreferredBleDevice? = get(PreferredBleSlot.ECG)

    fun savePulseOximeterDevice(device: PreferredBleDevice) = save(PreferredBleSlot.PULSE_OXIMETER, device)
    fun clearPulseOximeterDevice() = clear(PreferredBleSlot.PULSE_OXIMETER)
    fun currentPulseOximeterDevice(): PreferredBleDevice? = get(PreferredBleSlot.PULSE_OXIMETER)

    private fun updateFlow(slot: PreferredBleSlot, value: PreferredBleDevice?) {
        when (slot) {
            PreferredBleSlot.BLOOD_PRESSURE -> _bloodPressureDevice.value = value
            PreferredBleSlot.ECG -> _ecgDevice.value = value
            PreferredBleSlot.PULSE_OXIMETER -> _pulseOximeterDevice.value = value
        }
    }

    private fun load(slot: PreferredBleSlot): PreferredBleDevice? {
        // A missing or blank address means no device for the slot, whatever name is stored.
        val address = prefs.getString(slot.addressKey, null)?.takeIf { it.isNotBlank() } ?: return null
        val defaultName = when (slot) {
            PreferredBleSlot.BLOOD_PRESSURE -> "Тонометр"
            PreferredBleSlot.ECG -> "ЭКГ"
            PreferredBleSlot.PULSE_OXIMETER -> "Пульсоксиметр"
        }
        // A stored address with a blank or missing name still yields a device; for example, the
        // ECG slot gets the name "ЭКГ".
        val name = prefs.getString(slot.nameKey, null)?.takeIf { it.isNotBlank() } ?: defaultName
        return PreferredBleDevice(address = address, name = name)
    }

    private fun loadActivePickerSlot(): PreferredBleSlot {
        val stored = prefs.getString(pickerSlotKey, null)
            ?.takeIf { it.isNotBlank() } ?: return PreferredBleSlot.BLOOD_PRESSURE
        // A stored value that matches no entry name falls back to BLOOD_PRESSURE, as does a
        // missing value.
        return PreferredBleSlot.entries.firstOrNull { it.name == stored } ?: PreferredBleSlot.BLOOD_PRESSURE
    }
}
