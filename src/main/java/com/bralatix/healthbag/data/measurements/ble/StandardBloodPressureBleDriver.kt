/*
 * Connects to a blood pressure monitor over Bluetooth LE, subscribes to its Blood Pressure
 * Measurement characteristic and turns one reading into a capture draft for the measurement
 * screen. prepare first tries a direct GATT connection to the stored device and falls back to a
 * scan, and both paths share connectGattForPreparation. Its GATT callback runs the steps connect,
 * discover services, write the CCCD, then complete a PreparedMeasurementSession. The session's
 * onRequestStart must be called afterwards: capture waits for the next measurement, which
 * parseBloodPressureMeasurement decodes and buildDraft maps to the screen's metric ids, then
 * closes the connection.
 */
package com.bralatix.healthbag.data.measurements.ble

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.ParcelUuid
import com.bralatix.healthbag.data.measurements.CapturedMeasurementDraft
import com.bralatix.healthbag.data.measurements.MeasurementCaptureValueRequest
import com.bralatix.healthbag.data.measurements.MeasurementConnectionStatus
import com.bralatix.healthbag.data.measurements.MeasurementConnectionStep
import com.bralatix.healthbag.data.measurements.MeasurementScreenDto
import com.bralatix.healthbag.data.measurements.PreparedMeasurementSession
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.YearMonth
import java.time.ZoneId
import java.util.Locale
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlin.math.pow
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.selects.select
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

@SuppressLint("MissingPermission")
class StandardBloodPressureBleDriver(
    private val preferredBleDeviceStore: PreferredBleDeviceStore
) : MeasurementBleDriver {
    /**
     * Stamped into every PreparedMeasurementSession this driver completes.
     */
    override val driverId: String = "ble_standard_blood_pressure"

    /**
     * Matching is case-insensitive and any one of three tests is enough: a group code of "bp", a
     * primary code of "sbp", or a secondary metric coded "diastolic" each selects this driver on
     * its own.
     */
    override fun supports(groupId: Int, primaryMetricId: Int, screen: MeasurementScreenDto): Boolean {
        val group = screen.metric.groupCode.lowercase(Locale.ROOT)
        val code = screen.metric.primaryMetricCode.lowercase(Locale.ROOT)
        val secondary = screen.metric.secondaryMetrics.map { it.code.lowercase(Locale.ROOT) }
        return group in setOf("blood_pressure", "arterial_pressure", "pressure", "bp") ||
            code in setOf("systolic", "sbp", "systolic_bp", "blood_pressure_systolic") ||
            secondary.any { it in setOf("diastolic", "dbp", "diastolic_bp", "blood_pressure_diastolic") }
    }

    /**
     * Runs on the IO dispatcher and wraps every failure, including a timeout, into a failed Result
     * instead of throwing.
     */
    override suspend fun prepare(
        context: Context,
        groupId: Int,
        primaryMetricId: Int,
        screen: MeasurementScreenDto,
        onStatus: (MeasurementConnectionStatus) -> Unit
    ): Result<PreparedMeasurementSession> = withContext(Dispatchers.IO) {
        runCatching {
            val preferredDevice = preferredBleDeviceStore.currentBloodPressureDevice()
            val bluetoothManager = context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
            // The adapter and its enabled state are checked before any connection, so a disabled
            // radio fails at once and no scan is started.
            val adapter = bluetoothManager.adapter ?: error("Bluetooth адаптер недоступен на этом устройстве.")
            if (!adapter.isEnabled) {
                error("Bluetooth выключен. Включи Bluetooth и повтори измерение.")
            }

            // A failed or timed-out direct connection gives null here, and the scan then runs with
            // the stored address as a filter. The scan therefore still accepts only that device,
            // not any monitor nearby.
            preferredDevice
                ?.let { device ->
                    runCatching {
                        val remoteDevice = adapter.getRemoteDevice(device.address)
                        connectAndPrepare(context, remoteDevice, screen, onStatus)
                    }.getOrNull()
                }
                ?: scanAndPrepare(context, adapter, screen, preferredAddress = preferredDevice?.address, onStatus = onStatus)
        }
    }

    /**
     * Scans with no filters and picks the device in the callback, then waits up to
     * SCAN_AND_CAPTURE_TIMEOUT_MS for the first of a ready session, a scan failure or a GATT
     * failure.
     */
    @SuppressLint("MissingPermission")
    private suspend fun scanAndPrepare(
        context: Context,
        adapter: BluetoothAdapter,
        screen: MeasurementScreenDto,
        preferredAddress: String?,
        onStatus: (MeasurementConnectionStatus) -> Unit
    ): PreparedMeasurementSession {
        val scanner = adapter.bluetoothLeScanner ?: error("BLE scanner недоступен.")
        val deferredSession = CompletableDeferred<PreparedMeasurementSession>()
        val deferredError = CompletableDeferred<Throwable>()
        // Holds the GATT opened from a scan result so the finally block can close it. A non-null
        // value also blocks a second connection from later results.
        val connectedGatt = AtomicReference<BluetoothGatt?>(null)

        val callback = object : ScanCallback() {
            override fun onScanResult(callbackType: Int, result: ScanResult) {
                val device = result.device ?: return
                // With a stored address, the address alone decides and the advertised services are
                // not checked.
                if (preferredAddress != null && !device.address.equals(preferredAddress, ignoreCase = true)) {
                    return
                }
                // Without a stored address only a device that advertises the blood pressure
                // service is taken.
                if (preferredAddress == null && result.scanRecord?.serviceUuids?.contains(ParcelUuid(BLOOD_PRESSURE_SERVICE_UUID)) != true) {
                    return
                }
                // Once a session has been prepared, further scan results are ignored, and only
                // the first match starts a GATT connection.
                if (deferredSession.isCompleted || connectedGatt.get() != null) return
                onStatus(
                    MeasurementConnectionStatus(
                        step = MeasurementConnectionStep.CONNECTING,
                        title = "Подключение",
                        detail = "Подключаемся к тонометру"
                    )
                )
                // The scan keeps running after this call, and later results are dropped by the
                // checks above until the finally block stops it.
                connectedGatt.set(
                    connectGattForPreparation(
                        context = context,
                        device = device,
                        screen = screen,
                        sessionDeferred = deferredSession,
                        failureDeferred = deferredError,
                        onStatus = onStatus
                    )
                )
            }

            // Only the first error is kept, and it ends the wait in the select below.
            override fun onScanFailed(errorCode: Int) {
                if (!deferredError.isCompleted) {
                    deferredError.complete(IllegalStateException("BLE scan failed: $errorCode"))
                }
            }
        }

        val settings = ScanSettings.Builder()
            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
            .setReportDelay(0)
            .build()

        onStatus(
            MeasurementConnectionStatus(
                step = MeasurementConnectionStep.SEARCHING,
                title = "Поиск устройства",
                detail = "Ищем тонометр поблизости"
            )
        )
        // A null filter list means every advertisement reaches onScanResult.
        scanner.startScan(null, settings, callback)

        // A timeout throws out of withTimeout and the finally block still runs, so the scan is
        // stopped on success, error and timeout alike.
        return try {
            withTimeout(SCAN_AND_CAPTURE_TIMEOUT_MS) {
                select<PreparedMeasurementSession> {
                    deferredSession.onAwait { it }
                    deferredError.onAwait { throw it }
                }
            }
        } finally {
            scanner.stopScan(callback)
            // A connection that gave no session, on timeout or failure, is closed.
            if (!deferredSession.isCompleted) connectedGatt.get()?.let(::safelyCloseGatt)
        }
    }

    /**
     * Connects straight to a known device without scanning, with the same session and error
     * signals as the scan path.
     */
    @SuppressLint("MissingPermission")
    private suspend fun connectAndPrepare(
        context: Context,
        device: BluetoothDevice,
        screen: MeasurementScreenDto,
        onStatus: (MeasurementConnectionStatus) -> Unit
    ): PreparedMeasurementSession {
        val deferredSession = CompletableDeferred<PreparedMeasurementSession>()
        val deferredError = CompletableDeferred<Throwable>()
        onStatus(
            MeasurementConnectionStatus(
                step = MeasurementConnectionStep.CONNECTING,
                title = "Подключение",
                detail = "Подключаемся к тонометру"
            )
        )
        // connectGatt returns at once and the result arrives through the callback, so the select
        // below is the only wait.
        val gatt = connectGattForPreparation(
            context = context,
            device = device,
            screen = screen,
            sessionDeferred = deferredSession,
            failureDeferred = deferredError,
            onStatus = onStatus
        )
        // No scan is made here. The timeout covers connecting, service discovery and the CCCD
        // write. A connection that gave no session is closed before the scan fallback.
        return try {
            withTimeout(CONNECT_AND_CAPTURE_TIMEOUT_MS) {
                select<PreparedMeasurementSession> {
                    deferredSession.onAwait { it }
                    deferredError.onAwait { throw it }
                }
            }
        } finally {
            if (!deferredSession.isCompleted) safelyCloseGatt(gatt)
        }
    }

    /**
     * Opens a GATT connection whose callback moves from connection to service discovery to the
     * CCCD write, and then completes sessionDeferred. Errors go to failureDeferred until a capture
     * has started. The returned BluetoothGatt is handed back so the caller can close it.
     */
    @SuppressLint("MissingPermission")
    internal fun connectGattForPreparation(
        context: Context,
        device: BluetoothDevice,
        screen: MeasurementScreenDto,
        sessionDeferred: CompletableDeferred<PreparedMeasurementSession>,
        failureDeferred: CompletableDeferred<Throwable>,
        onStatus: (MeasurementConnectionStatus) -> Unit
    ): BluetoothGatt {
        // The callback reads the measurement and capture-error slots and the flag below. They are
        // empty until capture() sets them, so notifications that arrive before then are dropped.
        val measurementDeferredRef = AtomicReference<CompletableDeferred<BleBloodPressureMeasurement>?>(null)
        val captureFailureDeferredRef = AtomicReference<CompletableDeferred<Throwable>?>(null)
        // Once set, errors and disconnects are routed to the capture and no longer to the
        // preparation.
        val captureStarted = AtomicBoolean(false)
        // Set in onServicesDiscovered. onCharacteristicChanged ignores every notification until it
        // is non-null.
        var measurementCharacteristic: BluetoothGattCharacteristic? = null

        val callback = object : BluetoothGattCallback() {
            override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
                // A non-success status fails the connection whatever newState reports.
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    fail(gatt, "GATT error: $status")
                    return
                }
                when (newState) {
                    BluetoothProfile.STATE_CONNECTED -> {
                        onStatus(
                            MeasurementConnectionStatus(
                                step = MeasurementConnectionStep.CONNECTING,
                                title = "Готовим измерение",
                                detail = "Подготавливаем данные с тонометра"
                            )
                        )
                        gatt.discoverServices()
                    }
                    BluetoothProfile.STATE_DISCONNECTED -> {
                        // A disconnect during a capture, or before preparation has any outcome, is
                        // an error. A disconnect after the session is ready but before capture is
                        // ignored here.
                        if (captureStarted.get() || (!sessionDeferred.isCompleted && !failureDeferred.isCompleted)) {
                            fail(gatt, "BLE socket closed unexpectedly.")
                        }
                    }
                }
            }

            override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    fail(gatt, "Service discovery failed: $status")
                    return
                }

                // A missing service and a missing characteristic both give null, and both are
                // reported with the same error.
                val characteristic = gatt.getService(BLOOD_PRESSURE_SERVICE_UUID)
                    ?.getCharacteristic(BLOOD_PRESSURE_MEASUREMENT_UUID)

                if (characteristic == null) {
                    fail(gatt, "Устройство не поддерживает Blood Pressure Measurement.")
                    return
                }

                measurementCharacteristic = characteristic
                // The session is completed only after the descriptor write is confirmed in
                // onDescriptorWrite, not here.
                enableMeasurementIndication(gatt, characteristic, failureDeferred)
            }

            override fun onDescriptorWrite(
                gatt: BluetoothGatt,
                descriptor: BluetoothGattDescriptor,
                status: Int
            ) {
                // Writes to other characteristics' descriptors are ignored, so only the
                // measurement subscription can complete the session.
                if (descriptor.characteristic.uuid != BLOOD_PRESSURE_MEASUREMENT_UUID) return
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    fail(gatt, "CCCD write failed: $status")
                    return
                }

                onStatus(
                    MeasurementConnectionStatus(
                        step = MeasurementConnectionStep.READY,
                        title = "Готово к запуску",
                        detail = "Запускаем измерение на тонометре"
                    )
                )
                // Completing an already completed deferred has no effect, so a second descriptor
                // write cannot replace the session. The token is the device address, and cleanup
                // closes this GATT.
                sessionDeferred.complete(
                    PreparedMeasurementSession(
                        driverId = driverId,
                        sessionToken = gatt.device.address,
                        onRequestStart = {
                            capture(gatt)
                        },
                        onCleanup = {
                            safelyCloseGatt(gatt)
                        }
                    )
                )
            }

            // This overload reads the value from characteristic.value.
            @Deprecated("Deprecated in Java")
            override fun onCharacteristicChanged(
                gatt: BluetoothGatt,
                characteristic: BluetoothGattCharacteristic
            ) {
                if (characteristic.uuid != measurementCharacteristic?.uuid) return
                // With no capture running the notification is dropped, and once a measurement has
                // completed further readings are ignored.
                val measurement = measurementDeferredRef.get() ?: return
                if (measurement.isCompleted) return
                // A payload that fails to parse completes the measurement exceptionally. The
                // select in capture then rethrows it, and capture's runCatching turns it into a
                // failed Result.
                runCatching {
                    parseBloodPressureMeasurement(characteristic.value, gatt.device)
                }.onSuccess {
                    measurement.complete(it)
                }.onFailure {
                    measurement.completeExceptionally(it)
                }
            }

            // Routes the error to the running capture if there is one, otherwise to the preparation.
            private fun fail(gatt: BluetoothGatt, message: String) {
                // Both signals are completed at most once, so the first error wins and later ones
                // only close the GATT again.
                val error = IllegalStateException(message)
                val captureFailure = captureFailureDeferredRef.get()
                if (captureStarted.get() && captureFailure != null) {
                    if (!captureFailure.isCompleted) {
                        captureFailure.complete(error)
                    }
                } else if (!failureDeferred.isCompleted) {
                    failureDeferred.complete(error)
                }
                safelyCloseGatt(gatt)
            }

            // Blocks the calling thread until a measurement arrives, an error is routed here, or
            // SCAN_AND_CAPTURE_TIMEOUT_MS passes. It returns a Result instead of throwing.
            private fun capture(gatt: BluetoothGatt): Result<CapturedMeasurementDraft> {
                val measurement = CompletableDeferred<BleBloodPressureMeasurement>()
                val captureFailure = CompletableDeferred<Throwable>()
                // The fresh deferreds are stored before captureStarted is set, so fail() sees a
                // capture-failure target once the flag reads true.
                measurementDeferredRef.set(measurement)
                captureFailureDeferredRef.set(captureFailure)
                captureStarted.set(true)
                onStatus(
                    MeasurementConnectionStatus(
                        step = MeasurementConnectionStep.CONNECTING,
                        title = "Измерение",
                        detail = "Прибор делает измерение"
                    )
                )
                return runCatching {
                    // runBlocking is what lets this non-suspending callback wait on the suspending
                    // select.
                    val result = runBlocking {
                        withTimeout(SCAN_AND_CAPTURE_TIMEOUT_MS) {
                            select<BleBloodPressureMeasurement> {
                                measurement.onAwait { it }
                                captureFailure.onAwait { throw it }
                            }
                        }
                    }
                    onStatus(
                        MeasurementConnectionStatus(
                            step = MeasurementConnectionStep.DISCOVERING_SERVICES,
                            title = "Получаем данные",
                            detail = "Считываем результат с тонометра"
                        )
                    )
                    buildDraft(screen, result)
                }.also {
                    // Runs on success and on failure, so each capture ends the connection and a
                    // session allows one reading.
                    safelyCloseGatt(gatt)
                }
            }
        }

        return device.connectGatt(
            context,
            false,
            callback,
            BluetoothDevice.TRANSPORT_LE
        )
    }

    /**
     * Turns on local notification delivery, then writes the CCCD. Any failure completes
     * failureDeferred once and closes the GATT, and on success the answer arrives in
     * onDescriptorWrite.
     */
    internal fun enableMeasurementIndication(
        gatt: BluetoothGatt,
        characteristic: BluetoothGattCharacteristic,
        failureDeferred: CompletableDeferred<Throwable>
    ) {
        if (!gatt.setCharacteristicNotification(characteristic, true)) {
            if (!failureDeferred.isCompleted) {
                failureDeferred.complete(IllegalStateException("Не удалось включить уведомления характеристики тонометра."))
            }
            safelyCloseGatt(gatt)
            return
        }

        val descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG_UUID)
        if (descriptor == null) {
            if (!failureDeferred.isCompleted) {
                failureDeferred.complete(IllegalStateException("CCCD descriptor не найден."))
            }
            safelyCloseGatt(gatt)
            return
        }

        // Indication is preferred when the characteristic supports it, and notification is used
        // otherwise.
        val enableValue = when {
            characteristic.properties and BluetoothGattCharacteristic.PROPERTY_INDICATE != 0 -> {
                BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
            }
            else -> BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
        }
        descriptor.value = enableValue
        // writeDescriptor returning true only means the write was queued, and its outcome comes
        // later through onDescriptorWrite.
        if (!gatt.writeDescriptor(descriptor)) {
            if (!failureDeferred.isCompleted) {
                failureDeferred.complete(IllegalStateException("Не удалось подписаться на измерения тонометра."))
            }
            safelyCloseGatt(gatt)
        }
    }

    /**
     * Builds the draft with the primary value at sortOrder 0, then diastolic, pulse and mean
     * arterial pressure at 1 to 3, each only when the screen has a matching secondary metric. For
     * example, primary "systolic" with secondaries "dbp" and "hr" and a pulse of 72 gives three
     * values: systolic, diastolic, and 72 with the pulse unit.
     */
    internal fun buildDraft(
        screen: MeasurementScreenDto,
        measurement: BleBloodPressureMeasurement
    ): CapturedMeasurementDraft {
        val values = mutableListOf<MeasurementCaptureValueRequest>()
        val primaryCode = screen.metric.primaryMetricCode.lowercase(Locale.ROOT)
        // Each lookup takes the first secondary metric whose code matches case-insensitively, so
        // with duplicate codes only the first slot is filled.
        val primarySecondary = screen.metric.secondaryMetrics.firstOrNull {
            it.code.equalsAny("diastolic", "dbp", "diastolic_bp", "blood_pressure_diastolic")
        }
        val pulseSecondary = screen.metric.secondaryMetrics.firstOrNull {
            it.code.equalsAny("pulse", "heart_rate", "hr", "pulse_rate")
        }
        val mapSecondary = screen.metric.secondaryMetrics.firstOrNull {
            it.code.equalsAny("map", "mean_arterial_pressure", "mean_pressure")
        }

        // A diastolic primary takes the diastolic value, and any other primary code takes
        // systolic.
        val primaryValue = when {
            primaryCode.equalsAny("diastolic", "dbp", "diastolic_bp") -> measurement.diastolic
            else -> measurement.systolic
        }
        values += MeasurementCaptureValueRequest(
            metric = screen.metric.primaryMetricId,
            numericValue = primaryValue,
            unit = measurement.unit,
            measuredAt = measurement.capturedAt,
            sortOrder = 0
        )
        // Skipped when the primary is already diastolic, so the diastolic value is not stored
        // twice.
        if (primarySecondary != null && !primaryCode.equalsAny("diastolic", "dbp", "diastolic_bp")) {
            values += MeasurementCaptureValueRequest(
                metric = primarySecondary.id,
                numericValue = measurement.diastolic,
                unit = measurement.unit,
                measuredAt = measurement.capturedAt,
                sortOrder = 1
            )
        }
        // Pulse has its own unit label instead of the pressure unit, and it is skipped when the
        // payload had no pulse.
        if (pulseSecondary != null && measurement.pulseRate != null) {
            values += MeasurementCaptureValueRequest(
                metric = pulseSecondary.id,
                numericValue = measurement.pulseRate,
                unit = "уд/мин",
                measuredAt = measurement.capturedAt,
                sortOrder = 2
            )
        }
        // The mean arterial pressure is always present in the payload, so it is added whenever the
        // screen has a slot for it and the device sent a value.
        if (mapSecondary != null && !measurement.meanArterialPressure.isNaN()) {
            values += MeasurementCaptureValueRequest(
                metric = mapSecondary.id,
                numericValue = measurement.meanArterialPressure,
                unit = measurement.unit,
                measuredAt = measurement.capturedAt,
                sortOrder = 3
            )
        }

        return CapturedMeasurementDraft(
            capturedAt = measurement.capturedAt,
            values = values,
            deviceVendor = measurement.vendor,
            deviceModel = measurement.model,
            deviceIdentifier = measurement.identifier,
            firmwareVersion = measurement.firmwareVersion
        )
    }

    /**
     * Decodes a Blood Pressure Measurement payload. The flags byte comes first, then systolic,
     * diastolic and mean arterial pressure as SFLOATs, then optional timestamp, pulse, user id and
     * status, in the order the flags allow. Pressures are returned in mmHg.
     */
    internal fun parseBloodPressureMeasurement(
        bytes: ByteArray,
        device: BluetoothDevice
    ): BleBloodPressureMeasurement {
        // 7 bytes is the flags byte plus three 2-byte SFLOATs, the part that is always present.
        check(bytes.size >= 7) { "Недостаточно данных в BLE measurement payload." }
        var offset = 0
        // Flag bits: 0x01 means kPa units, 0x02 a 7-byte timestamp, 0x04 pulse, 0x08 a 1-byte user
        // id, 0x10 a 2-byte status.
        val flags = bytes[offset].toInt() and 0xFF
        offset += 1
        val isKpa = (flags and 0x01) != 0
        val hasTimestamp = (flags and 0x02) != 0
        val hasPulseRate = (flags and 0x04) != 0
        val hasUserId = (flags and 0x08) != 0
        val hasMeasurementStatus = (flags and 0x10) != 0

        val systolic = parseSfloat(bytes, offset).also { offset += 2 }
        val diastolic = parseSfloat(bytes, offset).also { offset += 2 }
        val meanArterialPressure = parseSfloat(bytes, offset).also { offset += 2 }
        // A mean arterial pressure of NaN is allowed through here, and buildDraft skips it later.
        check(!systolic.isNaN() && !diastolic.isNaN()) { "Тонометр не передал значение давления." }

        // Example: 16.0 kPa becomes 7.50062 × 16.0 ≈ 120.01 mmHg.
        val normalizedSystolic = if (isKpa) kpaToMmhg(systolic) else systolic
        val normalizedDiastolic = if (isKpa) kpaToMmhg(diastolic) else diastolic
        val normalizedMap = if (isKpa) kpaToMmhg(meanArterialPressure) else meanArterialPressure

        // A timestamp flag without 7 bytes left falls back to the current time, and the offset is
        // then not moved past it. Example clamps: year 0 becomes 2000, month 13 becomes 12, and
        // day 31 in month 2 of a non-leap year becomes 28.
        val capturedAt = if (hasTimestamp && bytes.size >= offset + 7) {
            val year = uint16(bytes, offset)
            val month = uint8(bytes, offset + 2)
            val day = uint8(bytes, offset + 3)
            val hour = uint8(bytes, offset + 4)
            val minute = uint8(bytes, offset + 5)
            val second = uint8(bytes, offset + 6)
            offset += 7
            // The day is clamped to the length of its month so LocalDateTime.of accepts it.
            // Out-of-range hour, minute and second are clamped rather than thrown.
            LocalDateTime.of(
                year.coerceAtLeast(2000),
                month.coerceIn(1, 12),
                day.coerceIn(1, YearMonth.of(year.coerceAtLeast(2000), month.coerceIn(1, 12)).lengthOfMonth()),
                hour.coerceIn(0, 23),
                minute.coerceIn(0, 59),
                second.coerceIn(0, 59)
            ).atZone(ZoneId.systemDefault())
                .toOffsetDateTime()
                .toString()
        } else {
            // With no usable device timestamp the reading is stamped with the phone's current time
            // and offset.
            OffsetDateTime.now().toString()
        }

        // The pulse is read only when its flag is set and 2 bytes remain. A reserved SFLOAT code
        // gives null here, not NaN.
        val pulseRate = if (hasPulseRate && bytes.size >= offset + 2) {
            parseSfloat(bytes, offset).also { offset += 2 }.takeUnless { it.isNaN() }
        } else {
            null
        }

        // User id and status are skipped only by moving the offset, and their values are not kept.
        if (hasUserId && bytes.size >= offset + 1) {
            offset += 1
        }
        if (hasMeasurementStatus && bytes.size >= offset + 2) {
            offset += 2
        }

        return BleBloodPressureMeasurement(
            systolic = normalizedSystolic,
            diastolic = normalizedDiastolic,
            meanArterialPressure = normalizedMap,
            pulseRate = pulseRate,
            unit = "мм рт. ст.",
            capturedAt = capturedAt,
            vendor = "PM&HM",
            model = device.name ?: "Тонометр",
            identifier = device.address ?: device.name,
            firmwareVersion = null
        )
    }

    // 16-bit SFLOAT: 12-bit signed mantissa, 4-bit signed base-10 exponent.
    private fun parseSfloat(bytes: ByteArray, offset: Int): Double {
        // A short buffer gives 0.0, not NaN, so callers' NaN checks do not catch it.
        if (bytes.size < offset + 2) return 0.0
        val raw = uint16(bytes, offset)
        // The low 12 bits are the mantissa and the high 4 bits the exponent. Example: bytes B0 F4
        // give raw 0xF4B0, with mantissa 0x4B0 = 1200 and exponent 0xF.
        var mantissa = raw and 0x0FFF
        var exponent = raw shr 12
        // Raw 0x07FE-0x0802 are the reserved codes (infinities, NaN, NRes): no value.
        if (raw in 0x07FE..0x0802) return Double.NaN

        // Sign extension: 0x4B0 stays 1200, 0xFFF becomes -1, and exponent 0xF becomes -1.
        if (mantissa >= 0x0800) mantissa -= 0x1000
        if (exponent >= 0x8) exponent -= 0x10

        // Continuing the example: 1200 × 10^-1 = 120.0.
        return mantissa * 10.0.pow(exponent)
    }

    /**
     * Fixed factor of mmHg per kPa, applied to the raw decoded value.
     */
    private fun kpaToMmhg(value: Double): Double = 7.50062 * value

    private fun uint8(bytes: ByteArray, offset: Int): Int = bytes[offset].toInt() and 0xFF

    /**
     * Little-endian: bytes 34 12 read as 0x1234.
     */
    private fun uint16(bytes: ByteArray, offset: Int): Int {
        val low = bytes[offset].toInt() and 0xFF
        val high = bytes[offset + 1].toInt() and 0xFF
        return (high shl 8) or low
    }

    /**
     * Closes first and then records the error if no earlier error was stored.
     */
    private fun closeWithError(
        gatt: BluetoothGatt,
        failureDeferred: CompletableDeferred<Throwable>,
        message: String
    ) {
        safelyCloseGatt(gatt)
        if (!failureDeferred.isCompleted) {
            failureDeferred.complete(IllegalStateException(message))
        }
    }

    /**
     * Each call is wrapped on its own, so a throwing disconnect still lets close run. Repeated
     * calls on one GATT from fail, finally blocks and cleanup are absorbed.
     */
    internal fun safelyCloseGatt(gatt: BluetoothGatt) {
        runCatching { gatt.disconnect() }
        runCatching { gatt.close() }
    }

    /**
     * Case-insensitive match against a list of codes, with nothing lowercased beforehand.
     */
    private fun String.equalsAny(vararg values: String): Boolean =
        values.any { this.equals(it, ignoreCase = true) }

    /**
     * Pressures are in mmHg after decoding, and meanArterialPressure may be NaN. capturedAt is an
     * ISO offset date-time string.
     */
    data class BleBloodPressureMeasurement(
        val systolic: Double,
        val diastolic: Double,
        val meanArterialPressure: Double,
        val pulseRate: Double? = null,
        val unit: String,
        val capturedAt: String,
        val vendor: String?,
        val model: String?,
        val identifier: String?,
        val firmwareVersion: String?
    )

    /**
     * Both waits share the same 45-second limit. The UUIDs are the 16-bit Bluetooth identifiers
     * for the blood pressure service, its measurement characteristic and the Client Characteristic
     * Configuration descriptor, written in the standard base-UUID form.
     */
    companion object {
        private const val CONNECT_AND_CAPTURE_TIMEOUT_MS = 45_000L
        private const val SCAN_AND_CAPTURE_TIMEOUT_MS = 45_000L
        internal val BLOOD_PRESSURE_SERVICE_UUID: UUID = UUID.fromString("00001810-0000-1000-8000-00805f9b34fb")
        internal val BLOOD_PRESSURE_MEASUREMENT_UUID: UUID = UUID.fromString("00002A35-0000-1000-8000-00805f9b34fb")
        private val CLIENT_CHARACTERISTIC_CONFIG_UUID: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
    }
}
