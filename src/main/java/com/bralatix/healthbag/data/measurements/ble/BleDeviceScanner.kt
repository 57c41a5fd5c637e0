/*
 * Discovers nearby Bluetooth LE devices and lists already bonded ones, giving each a
 * BleDeviceCategory and a match reason. scanDevices runs a low-latency scan for a fixed time on
 * the IO dispatcher. Each callback result passes through buildBleCandidate, which reads the name
 * and service UUIDs and asks classifyDevice for a category. Results collect in a map keyed by
 * address, merged by shouldReplace, and snapshot filters and orders them after the timeout.
 * getBondedDevices skips scanning and classifies bonded devices by name alone, and both paths
 * check permissions, the adapter and its enabled state before anything else, returning failures as
 * Result.
 */
package com.bralatix.healthbag.data.measurements.ble

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.Build
import android.util.Log

import com.bralatix.healthbag.core.bluetooth.BlePermissionUtils

import java.util.concurrent.ConcurrentHashMap

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

class BleDeviceScanner(
    private val context: Context
) {

    /**
     * Pairs the chosen category with a short string naming the rule that matched; the reason is
     * copied into the device models so it can be read later.
     */
    private data class DeviceClassification(
        val category: BleDeviceCategory,
        val matchReason: String
    )

    /**
     * After the scan starts, this waits out the whole timeout before returning anything. It yields
     * a failure Result if permissions are missing, the adapter or LE scanner is absent, Bluetooth
     * is off, or the platform reports a scan failure.
     */
    suspend fun scanDevices(
        timeoutMs: Long = 12_000L
    ): Result<List<BleDiscoveredDevice>> = withContext(Dispatchers.IO) {
        /**
         * runCatching turns every throw below, including the SecurityException, into
         * Result.failure, so callers must inspect the Result rather than catch exceptions.
         */
        runCatching {
            if (!BlePermissionUtils.hasRequiredPermissions(context)) {
                throw SecurityException("Для поиска устройств нужны разрешения Bluetooth.")
            }

            val bluetoothManager = context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
            val adapter = bluetoothManager.adapter
                ?: throw IllegalStateException("Bluetooth адаптер недоступен.")

            if (!adapter.isEnabled) {
                throw IllegalStateException("Bluetooth выключен.")
            }

            val scanner = adapter.bluetoothLeScanner
                ?: throw IllegalStateException("BLE scanner недоступен.")

            // Keyed by device address so repeated advertisements from one device collapse into one
            // entry; a concurrent map because scan callbacks arrive on a platform thread while
            // this coroutine reads the map on IO.
            val found = ConcurrentHashMap<String, BleDiscoveredDevice>()
            // Completed at most once, either with the snapshot at timeout or exceptionally by
            // onScanFailed; the isCompleted checks keep the second path from overriding the first.
            val latch = CompletableDeferred<List<BleDiscoveredDevice>>()

            Log.d("BleDeviceScanner", "scanDevices: start, timeoutMs=$timeoutMs")

            val callback = object : ScanCallback() {
                @SuppressLint("MissingPermission")
                override fun onScanResult(callbackType: Int, result: ScanResult) {
                    // Results with a null device, or that buildBleCandidate rejects for a blank
                    // address or no usable name, are dropped without touching the map.
                    val device = result.device ?: return
                    val candidate = buildBleCandidate(
                        device = device,
                        result = result
                    ) ?: return

                    val prev = found[candidate.address]
                    // Any single improvement replaces the entry; a later result with a stronger
                    // signal but fewer UUIDs keeps the earlier UUIDs and the category they gave.
                    if (prev == null || shouldReplace(prev, candidate)) {
                        // Example: prev has 2 UUIDs at rssi -70 and the new result has 0 at -60;
                        // shouldReplace is true by rssi, so the stored entry gets rssi -60 but
                        // keeps the 2 old UUIDs.
                        found[candidate.address] = if (prev != null && candidate.serviceUuids.size < prev.serviceUuids.size) {
                            candidate.copy(category = prev.category, matchReason = prev.matchReason, serviceUuids = prev.serviceUuids)
                        } else {
                            candidate
                        }
                    }
                }

                // Batched results take the same merge path as single ones, one at a time.
                override fun onBatchScanResults(results: MutableList<ScanResult>) {
                    results.forEach { result ->
                        onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result)
                    }
                }

                // The error code travels only in the message; the exception surfaces when
                // latch.await() runs after the delay, where runCatching wraps it as a failure.
                override fun onScanFailed(errorCode: Int) {
                    if (!latch.isCompleted) {
                        latch.completeExceptionally(
                            IllegalStateException("BLE scan failed: $errorCode")
                        )
                    }
                }
            }

            // Low latency spends battery for faster discovery, and a zero report delay asks for
            // onScanResult per advertisement instead of batches.
            val scanSettings = ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .setReportDelay(0L)
                .build()

            // A null filter list reports every advertiser; narrowing happens only afterwards in
            // buildBleCandidate and snapshot.
            scanner.startScan(null, scanSettings, callback)

            try {
                // delay is cancellable; if the caller's coroutine is cancelled, the finally block
                // below still stops the scan.
                delay(timeoutMs)
                // Skipped when onScanFailed already completed the latch, so a failure is not
                // replaced by a partial list.
                if (!latch.isCompleted) {
                    val result = snapshot(found)
                    Log.d("BleDeviceScanner", "scanDevices: timeout reached, found=${result.size}")
                    latch.complete(result)
                }
            } finally {
                Log.d("BleDeviceScanner", "scanDevices: stopScan")
                // Errors from stopScan are swallowed so they cannot replace the scan result or an
                // exception already in flight.
                runCatching {
                    scanner.stopScan(callback)
                }
            }

            // Returns the snapshot or rethrows the scan failure; the latch is always complete by
            // this point, so this does not suspend.
            latch.await()
        }
    }

    /**
     * Lists bonded devices without scanning, classified by name only since no advertisement data
     * exists. Entries with a blank address or name are skipped, and the rest are ordered by
     * category priority, then lowercase name, then address. Checks and Result wrapping match
     * scanDevices, but this runs on the caller's thread.
     */
    @SuppressLint("MissingPermission")
    fun getBondedDevices(): Result<List<BondedBluetoothDevice>> =
        runCatching {
            if (!BlePermissionUtils.hasRequiredPermissions(context)) {
                throw SecurityException("Для просмотра устройств нужны разрешения Bluetooth.")
            }

            val bluetoothManager = context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
            val adapter = bluetoothManager.adapter
                ?: throw IllegalStateException("Bluetooth адаптер недоступен.")

            if (!adapter.isEnabled) {
                throw IllegalStateException("Bluetooth выключен.")
            }

            val devices = adapter.bondedDevices
                ?.mapNotNull { device ->
                    val address = device.address?.takeIf { it.isNotBlank() } ?: return@mapNotNull null
                    // The trimmed name is what gets stored and matched against the name hints, so
                    // surrounding spaces never reach either.
                    val name = device.name?.trim().takeUnless { it.isNullOrBlank() }
                        ?: return@mapNotNull null

                    // With an empty UUID list only the name branches of classifyDevice can match,
                    // e.g. a name containing ecg gives ECG with reason bonded:ecg_name.
                    BondedBluetoothDevice(
                        address = address,
                        name = name,
                        category = classifyDevice(
                            name = name,
                            serviceUuids = emptyList()
                        ).category,
                        matchReason = "bonded:${classifyDevice(name, emptyList()).matchReason}"
                    )
                }
                .orEmpty()
                .distinctBy { it.address }
                .sortedWith(
                    compareBy<BondedBluetoothDevice> { categoryPriority(it.category) }
                        .thenBy { it.name.lowercase() }
                        .thenBy { it.address }
                )

            Log.d("BleDeviceScanner", "getBondedDevices: count=${devices.size}")
            devices.forEach { device ->
                Log.d("BleDeviceScanner", "bonded: ${device.name} ${device.address}")
            }

            devices
        }

    /**
     * Returns null when the address is blank or neither the device name nor the advertised local
     * name is non-blank after trimming; the device name wins when both exist.
     */
    @SuppressLint("MissingPermission")
    private fun buildBleCandidate(
        device: BluetoothDevice,
        result: ScanResult
    ): BleDiscoveredDevice? {
        val address = device.address?.takeIf { it.isNotBlank() } ?: return null
        // Example: a device name of spaces and an advertised name ER2 give bestName ER2, since the
        // blank first entry is skipped after trimming.
        val bestName = sequenceOf(
            device.name,
            result.scanRecord?.deviceName
        )
            .filterNotNull()
            .map { it.trim() }
            .firstOrNull { it.isNotBlank() }
            ?: return null

        val serviceUuids = extractServiceUuids(result)
        val classification = classifyDevice(
            name = bestName,
            serviceUuids = serviceUuids
        )

        return BleDiscoveredDevice(
            address = address,
            name = bestName,
            category = classification.category,
            matchReason = classification.matchReason,
            rssi = result.rssi,
            serviceUuids = serviceUuids
        )
    }

    /**
     * Gathers advertised service UUIDs and, from Android 10 (Q) where the API exists, solicitation
     * UUIDs, all as lowercase strings. Making them distinct keeps duplicates from inflating the
     * counts compared in shouldReplace.
     */
    private fun extractServiceUuids(result: ScanResult): List<String> {
        val fromScanRecord = buildList {
            result.scanRecord?.serviceUuids
                ?.mapNotNull { it.uuid }
                ?.forEach { add(it.toString().lowercase()) }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                result.scanRecord?.serviceSolicitationUuids
                    ?.mapNotNull { it.uuid }
                    ?.forEach { add(it.toString().lowercase()) }
            }
        }

        return fromScanRecord
            .distinct()
            .sorted()
    }

    /**
     * Rules are tried in order and any one that holds replaces the stored entry. Example: equal
     * UUID counts and equal rssi return false, so the first entry seen for that address stays.
     */
    private fun shouldReplace(
        old: BleDiscoveredDevice,
        new: BleDiscoveredDevice
    ): Boolean {
        if (old.name == "Без имени" && new.name != "Без имени") return true
        if (new.serviceUuids.size > old.serviceUuids.size) return true
        if (new.rssi > old.rssi) return true
        return false
    }

    /**
     * Entries with a blank name or the literal name tested in shouldReplace are removed. The rest
     * are ordered by category priority, then stronger rssi, then name, then address, so a
     * BLOOD_PRESSURE device at -90 comes before an OTHER one at -40.
     */
    private fun snapshot(
        found: ConcurrentHashMap<String, BleDiscoveredDevice>
    ): List<BleDiscoveredDevice> =
        found.values
            .filter { it.name.isNotBlank() && it.name != "Без имени" }
            .sortedWith(
                compareBy<BleDiscoveredDevice> { categoryPriority(it.category) }
                    .thenByDescending { it.rssi }
                    .thenBy { it.name.lowercase() }
                    .thenBy { it.address }
            )
            .toList()

    /**
     * Service UUIDs outrank names: the LEPU UUID is checked first, then the blood pressure and
     * pulse oximeter UUIDs, and only then the name hints. Hints match as substrings of the
     * lowercased name, and the first matching branch wins.
     */
    private fun classifyDevice(
        name: String,
        serviceUuids: List<String>
    ): DeviceClassification {
        val normalizedName = name.lowercase()
        val normalizedServices = serviceUuids.map { it.lowercase() }.toSet()

        if (normalizedServices.contains(LEPU_SERVICE_UUID)) {
            // ECG hints are tried before BP2 hints here, so a LEPU device whose name contains both
            // er1 and bp2 counts as ECG.
            return when {
                ECG_NAME_HINTS.any { normalizedName.contains(it) } ->
                    DeviceClassification(
                        category = BleDeviceCategory.ECG,
                        matchReason = "lepu_ecg_service"
                    )

                BP2_NAME_HINTS.any { normalizedName.contains(it) } ->
                    DeviceClassification(
                        category = BleDeviceCategory.BLOOD_PRESSURE,
                        matchReason = "lepu_bp2_service"
                    )

                else ->
                    DeviceClassification(
                        category = BleDeviceCategory.MEDICAL_GENERIC,
                        matchReason = "lepu_service"
                    )
            }
        }

        if (normalizedServices.contains(BLOOD_PRESSURE_SERVICE_UUID)) {
            return DeviceClassification(
                category = BleDeviceCategory.BLOOD_PRESSURE,
                matchReason = "blood_pressure_service"
            )
        }

        if (
            normalizedServices.contains(PULSE_OXIMETER_SERVICE_UUID) ||
            normalizedServices.contains(JKS_PULSE_OXIMETER_SERVICE_UUID)
        ) {
            return DeviceClassification(
                category = BleDeviceCategory.PULSE_OXIMETER,
                matchReason = "pulse_oximeter_service"
            )
        }

        // Without a matching UUID, the BP2 and blood pressure hints come before ECG, pulse
        // oximeter and watch, so a name containing both pulse and watch becomes PULSE_OXIMETER.
        return when {
            BP2_NAME_HINTS.any { normalizedName.contains(it) } ->
                DeviceClassification(
                    category = BleDeviceCategory.BLOOD_PRESSURE,
                    matchReason = "blood_pressure_name"
                )

            BLOOD_PRESSURE_NAME_HINTS.any { normalizedName.contains(it) } ->
                DeviceClassification(
                    category = BleDeviceCategory.BLOOD_PRESSURE,
                    matchReason = "blood_pressure_name"
                )

            ECG_NAME_HINTS.any { normalizedName.contains(it) } ->
                DeviceClassification(
                    category = BleDeviceCategory.ECG,
                    matchReason = "ecg_name"
                )

            PULSE_OXIMETER_NAME_HINTS.any { normalizedName.contains(it) } ->
                DeviceClassification(
                    category = BleDeviceCategory.PULSE_OXIMETER,
                    matchReason = "pulse_oximeter_name"
                )

            SMART_WATCH_NAME_HINTS.any { normalizedName.contains(it) } ->
                DeviceClassification(
                    category = BleDeviceCategory.SMART_WATCH,
                    matchReason = "smart_watch_name"
                )

            else ->
                DeviceClassification(
                    category = BleDeviceCategory.OTHER,
                    matchReason = if (serviceUuids.isEmpty()) {
                        "scan_record"
                    } else {
                        "scan_record_with_uuids"
                    }
                )
        }
    }

    /**
     * Lower numbers sort first in both the scan and bonded lists. The when has no else branch, so
     * every BleDeviceCategory value must have a rank here for the code to compile.
     */
    private fun categoryPriority(category: BleDeviceCategory): Int =
        when (category) {
            BleDeviceCategory.BLOOD_PRESSURE -> 0
            BleDeviceCategory.ECG -> 1
            BleDeviceCategory.PULSE_OXIMETER -> 2
            BleDeviceCategory.MEDICAL_GENERIC -> 3
            BleDeviceCategory.SMART_WATCH -> 4
            BleDeviceCategory.OTHER -> 5
        }

    companion object {
        /**
         * Compared against the lowercase strings from extractServiceUuids, so these constants must
         * stay lowercase to match.
         */
        private const val BLOOD_PRESSURE_SERVICE_UUID = "00001810-0000-1000-8000-00805f9b34fb"
        private const val PULSE_OXIMETER_SERVICE_UUID = "00001822-0000-1000-8000-00805f9b34fb"
        private const val JKS_PULSE_OXIMETER_SERVICE_UUID = "0000ffe0-0000-1000-8000-00805f9b34fb"
        private const val LEPU_SERVICE_UUID = "14839ac4-7d7e-415c-9a42-167340cf2339"

        /**
         * Every hint set is matched with contains on the lowercased name, so entries must be
         * lowercase and match anywhere inside a name.
         */
        private val BLOOD_PRESSURE_NAME_HINTS = setOf(
            "uvs01-ton",
            "ton",
            "blood pressure",
            "pressure",
            "t\u043e\u043d\u043e\u043c",
            "тоном"
        )

        /**
         * Checked before BLOOD_PRESSURE_NAME_HINTS in the name-only branch, and after
         * ECG_NAME_HINTS inside the LEPU branch.
         */
        private val BP2_NAME_HINTS = setOf(
            "bp2",
            "bp2a",
            "bp2t"
        )

        private val ECG_NAME_HINTS = setOf(
            "er1",
            "er2",
            "er2-s",
            "er3",
            "ecg",
            "ekg",
            "экг"
        )

        /**
         * Reached only when no blood pressure or ECG hint matched earlier.
         */
        private val PULSE_OXIMETER_NAME_HINTS = setOf(
            "jks",
            "jks50",
            "healthtree",
            "spo2",
            "oxi",
            "oxy",
            "oxim",
            "oximeter",
            "pulse",
            "pulse ox",
            "jumper",
            "jpd",
            "md300",
            "choice"
        )

        /**
         * Checked last, so a name that also matches any medical hint never lands in SMART_WATCH.
         */
        private val SMART_WATCH_NAME_HINTS = setOf(
            "watch",
            "band",
            "bracelet",
            "mi smart",
            "huawei",
            "garmin"
        )
    }
}
