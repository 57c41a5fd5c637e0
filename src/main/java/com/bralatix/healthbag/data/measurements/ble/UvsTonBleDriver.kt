/*
 * Finds a Bluetooth LE blood pressure monitor, connects to it over GATT, subscribes to its Blood
 * Pressure Measurement characteristic, waits for one reading and turns it into a draft of values
 * for the measurement screen. prepare first connects straight to a saved device and falls back to
 * a scan if that attempt fails. Both paths create a completion/failure pair of deferreds, pass it
 * to connectGattForPreparation, and wait up to 45 s for whichever completes first. The GATT
 * callback moves through connect, service discovery, subscription and notification in that order,
 * and keeps device metadata in a local variable that the parser reads. The connection is closed
 * after the reading or on any error.
 */
package com.bralatix.healthbag.data.measurements.ble

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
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
import kotlinx.coroutines.selects.select
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

/**
 * Keeps no per-session state of its own: every prepare call builds fresh deferreds and callbacks,
 * so the only thing shared between sessions is the injected preferred-device store.
 */
class UvsTonBleDriver(
    private val preferredBleDeviceStore: PreferredBleDeviceStore,
) : MeasurementBleDriver {

    override val driverId: String = "ble_uvs_ton"

    /**
     * groupId and primaryMetricId are not used; the match works only on the screen's codes,
     * lowercased with the ROOT locale. Any one of three hits is enough. For example, group code
     * "BP" becomes "bp" and matches even when the primary code is "weight".
     */
    override fun supports(
        groupId: Int,
        primaryMetricId: Int,
        screen: MeasurementScreenDto,
    ): Boolean {
        val metricManifestCode = screen.metric.groupCode.lowercase(Locale.ROOT)
        val metricCode = screen.metric.primaryMetricCode.lowercase(Locale.ROOT)
        val metricSlugHits = metricCode in setOf("systolic", "sbp", "systolic_bp", "blood_pressure_systolic")
        val groupHits = metricManifestCode in setOf("blood_pressure", "arterial_pressure", "pressure", "bp")
        val secondaryHits = screen.metric.secondaryMetrics.any { metric ->
            metric.code.lowercase(Locale.ROOT) in setOf("diastolic", "dbp", "diastolic_bp", "blood_pressure_diastolic")
        }
        return metricSlugHits || groupHits || secondaryHits
    }

    /**
     * Runs on the IO dispatcher. Every exception inside runCatching, including the missing-adapter
     * and Bluetooth-off checks, is returned as Result.failure rather than thrown.
     */
    override suspend fun prepare(
        context: Context,
        groupId: Int,
        primaryMetricId: Int,
        screen: MeasurementScreenDto,
        onStatus: (MeasurementConnectionStatus) -> Unit,
    ): Result<PreparedMeasurementSession> = withContext(Dispatchers.IO) {
        runCatching {
            val preferred = preferredBleDeviceStore.bloodPressureDevice.value
            val manager = context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
            val adapter = manager.adapter ?: error("Bluetooth адаптер недоступен на этом устройстве.")
            check(adapter.isEnabled) { "Bluetooth выключен. Включи Bluetooth и повтори измерение." }

            if (preferred != null) {
                // A saved device is tried directly first; if that fails, scan for it by address.
                runCatching {
                    // getRemoteDevice throws on a malformed address. That throw, and a timeout of
                    // the direct attempt, are both caught by the inner runCatching and lead to the
                    // scan. The worst case is about 45 s of direct attempt plus 45 s of scanning.
                    val device = adapter.getRemoteDevice(preferred.address)
                    connectAndPrepare(context, device, screen, onStatus)
                }.getOrNull() ?: scanAndPrepare(
                    context = context,
                    adapter = adapter,
                    screen = screen,
                    preferredAddress = preferred.address,
                    onStatus = onStatus,
                )
            } else {
                scanAndPrepare(
                    context = context,
                    adapter = adapter,
                    screen = screen,
                    preferredAddress = null,
                    onStatus = onStatus,
                )
            }
        }
    }

    @SuppressLint("MissingPermission")
    private suspend fun scanAndPrepare(
        context: Context,
        adapter: BluetoothAdapter,
        screen: MeasurementScreenDto,
        preferredAddress: String?,
        onStatus: (MeasurementConnectionStatus) -> Unit,
    ): PreparedMeasurementSession {
        // The platform returns no LE scanner while Bluetooth is unavailable, so this fails the
        // same way as the adapter checks.
        val scanner = adapter.bluetoothLeScanner ?: error("BLE scanner недоступен.")
        // Shared with the GATT callback built in connectGattForPreparation. The callback completes
        // one of them, and the select below waits for the first.
        val completion = CompletableDeferred<PreparedMeasurementSession>()
        val failure = CompletableDeferred<Throwable>()
        // Filled in from the scan callback's thread so that the finally block can close a
        // connection that was started but gave no measurement.
        val connectedGatt = AtomicReference<BluetoothGatt?>(null)
        val callback = object : ScanCallback() {
            // The scan keeps reporting results until the finally block stops it, so this flag
            // makes only the first matching device start a connection.
            private val connectionRequested = AtomicBoolean(false)

            override fun onScanResult(callbackType: Int, result: ScanResult) {
                val device = result.device ?: return
                val address = device.address.orEmpty()
                val sourceName = device.name.orEmpty()
                // With a saved address, the address must match (case-insensitive) and any name is
                // accepted. Without one, any address is accepted but the advertised name must
                // contain KNOWN_DEVICE_NAME; for example, "uvs01-ton" passes.
                val preferredMatch = preferredAddress == null || address.equals(preferredAddress, ignoreCase = true)
                val knownDevice = preferredAddress != null || sourceName.contains(KNOWN_DEVICE_NAME, ignoreCase = true)
                // Once a session is complete, later results are ignored even before the flag is
                // checked.
                if (!preferredMatch || !knownDevice || completion.isCompleted) return
                if (!connectionRequested.compareAndSet(false, true)) return

                onStatus(
                    MeasurementConnectionStatus(
                        step = MeasurementConnectionStep.CONNECTING,
                        title = "Подключение",
                        detail = "Подключаемся к тонометру",
                    ),
                )
                connectedGatt.set(connectGattForPreparation(context, device, screen, completion, failure, onStatus))
            }

            // The platform error code goes into the message; the select below rethrows this
            // exception out of scanAndPrepare.
            override fun onScanFailed(errorCode: Int) {
                failure.complete(IllegalStateException("BLE сканирование завершилось ошибкой: $errorCode"))
            }
        }

        onStatus(
            MeasurementConnectionStatus(
                step = MeasurementConnectionStep.SEARCHING,
                title = "Поиск устройства",
                detail = "Ищем тонометр поблизости",
            ),
        )

        // A null filter list means every nearby device is reported and filtering happens in
        // onScanResult. A report delay of 0 delivers each result at once instead of in batches.
        scanner.startScan(
            null,
            ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .setReportDelay(0L)
                .build(),
            callback,
        )

        return try {
            // When the time runs out, withTimeout throws a TimeoutCancellationException out of
            // this method; the finally block still runs.
            withTimeout(SCAN_AND_CAPTURE_TIMEOUT_MS) {
                // Whichever deferred completes first decides the outcome. A completed failure is
                // rethrown as the error of this call.
                select<PreparedMeasurementSession> {
                    completion.onAwait { it }
                    failure.onAwait { throw it }
                }
            }
        } finally {
            // Runs on success, failure and timeout alike, so the scanner is never left running
            // after this call, nor a connection that gave no measurement.
            scanner.stopScan(callback)
            if (!completion.isCompleted) connectedGatt.get()?.let(::safelyCloseGatt)
        }
    }

    @SuppressLint("MissingPermission")
    private suspend fun connectAndPrepare(
        context: Context,
        device: BluetoothDevice,
        screen: MeasurementScreenDto,
        onStatus: (MeasurementConnectionStatus) -> Unit,
    ): PreparedMeasurementSession {
        // A fresh pair for this single attempt, so a failure here cannot leak into the scan that
        // may follow.
        val completion = CompletableDeferred<PreparedMeasurementSession>()
        val failure = CompletableDeferred<Throwable>()
        onStatus(
            MeasurementConnectionStatus(
                step = MeasurementConnectionStep.CONNECTING,
                title = "Подключение",
                detail = "Подключаемся к тонометру",
            ),
        )
        val gatt = connectGattForPreparation(context, device, screen, completion, failure, onStatus)
        // Like the scan path, this 45 s budget also includes the time the user needs to take the
        // measurement. A connection that gave no measurement is closed before the scan fallback.
        return try {
            withTimeout(CONNECT_AND_CAPTURE_TIMEOUT_MS) {
                select<PreparedMeasurementSession> {
                    completion.onAwait { it }
                    failure.onAwait { throw it }
                }
            }
        } finally {
            // Only a completed session keeps things as they are; the callback has already closed
            // the connection after reading the measurement.
            if (!completion.isCompleted) safelyCloseGatt(gatt)
        }
    }

    /**
     * Returns the GATT handle at once, while all further progress happens in the callback on
     * Binder threads. The order is: connected, then discoverServices, then onServicesDiscovered
     * subscribes, then onDescriptorWrite arms capture, then onCharacteristicChanged parses and
     * completes. Each error path completes failure; the first completion of either deferred wins.
     */
    @SuppressLint("MissingPermission")
    internal fun connectGattForPreparation(
        context: Context,
        device: BluetoothDevice,
        screen: MeasurementScreenDto,
        completion: CompletableDeferred<PreparedMeasurementSession>,
        failure: CompletableDeferred<Throwable>,
        onStatus: (MeasurementConnectionStatus) -> Unit,
    ): BluetoothGatt {
        // Both stay null until the CCCD write succeeds; before that, the null-safe complete calls
        // on them do nothing.
        val measurementDeferredRef = AtomicReference<CompletableDeferred<UvsTonMeasurement>?>(null)
        val captureFailureDeferredRef = AtomicReference<CompletableDeferred<Throwable>?>(null)
        // Makes sure the capture deferreds are created only once, even if several descriptor
        // writes report success.
        val captureStarted = AtomicBoolean(false)
        // Set once the measurement characteristic is found. A repeated service-discovery callback
        // then returns early, so the subscription is not made twice.
        var finalMeasurement: BluetoothGattCharacteristic? = null
        // Starts from what the device itself reports: the model falls back to KNOWN_DEVICE_NAME
        // and the identifier to the address, then to the name. readMetadata and
        // onCharacteristicRead later replace fields with copies.
        var deviceMetadata = DeviceMetadata(
            vendor = null,
            model = device.name ?: KNOWN_DEVICE_NAME,
            firmwareVersion = null,
            batteryLevel = null,
            identifier = device.address ?: device.name,
        )
        val callback = object : BluetoothGattCallback() {
            override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
                // Any non-success status ends the attempt, even one that arrives together with a
                // connected state.
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    closeWithError(
                        gatt,
                        failure,
                        "Не удалось подключиться к тонометру, код $status.",
                    )
                    return
                }

                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    onStatus(
                        MeasurementConnectionStatus(
                            step = MeasurementConnectionStep.DISCOVERING_SERVICES,
                            title = "Чтение устройства",
                            detail = "Читаем model и serial",
                        ),
                    )
                    // A false result means discovery could not be started, so no
                    // onServicesDiscovered would ever follow.
                    if (!gatt.discoverServices()) {
                        closeWithError(gatt, failure, "Не удалось запустить discoverServices().")
                    }
                    return
                }

                // A drop before a session exists fails both the capture and the whole attempt with
                // the same error. After completion, the disconnect only closes the handle;
                // repeated closes are tolerated because safelyCloseGatt swallows errors.
                if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    if (!completion.isCompleted) {
                        val error = IllegalStateException("Соединение с тонометром прервано.")
                        captureFailureDeferredRef.get()?.complete(error)
                        failure.complete(error)
                    }
                    safelyCloseGatt(gatt)
                }
            }

            override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    closeWithError(gatt, failure, "Не удалось прочитать сервисы тонометра.")
                    return
                }

                if (finalMeasurement != null) {
                    return
                }

                // Uses only values already stored on the characteristics; this does not issue
                // reads.
                deviceMetadata = readMetadata(gatt, deviceMetadata)

                val service: BluetoothGattService? =
                    gatt.getService(BLOOD_PRESSURE_SERVICE_UUID)
                val measurement = service?.getCharacteristic(BLOOD_PRESSURE_MEASUREMENT_UUID)
                if (measurement == null) {
                    closeWithError(
                        gatt,
                        failure,
                        "Не найдена характеристика Blood Pressure Measurement.",
                    )
                    return
                }

                // Stored before the subscription starts, so any later discovery callback takes the
                // early return above.
                finalMeasurement = measurement
                onStatus(
                    MeasurementConnectionStatus(
                        step = MeasurementConnectionStep.CONNECTING,
                        title = "Ожидание измерения",
                        detail = "Запускаем измерение на устройстве",
                    ),
                )
                // The outcome arrives in onDescriptorWrite, or as a failure if the local steps
                // fail.
                enableMeasurementIndication(gatt, measurement, failure)
            }

            // Android 12 and older call only this form, with the value on the characteristic.
            @Deprecated("Deprecated in Java")
            override fun onCharacteristicChanged(
                gatt: BluetoothGatt,
                characteristic: BluetoothGattCharacteristic,
            ) {
                // A null value leaves nothing to parse, so the notification is dropped.
                @Suppress("DEPRECATION")
                onCharacteristicChanged(gatt, characteristic, characteristic.value ?: return)
            }

            override fun onCharacteristicChanged(
                gatt: BluetoothGatt,
                characteristic: BluetoothGattCharacteristic,
                value: ByteArray,
            ) {
                // Only non-empty payloads from the measurement characteristic are parsed; other
                // characteristics pass through silently.
                if (characteristic.uuid != BLOOD_PRESSURE_MEASUREMENT_UUID || value.isEmpty()) return

                // A payload shorter than 7 bytes, or one missing systolic or diastolic, throws
                // here and ends the whole attempt with that error instead of waiting for another
                // reading.
                val measurement = runCatching {
                    parseBloodPressureMeasurement(
                        bytes = value,
                        device = gatt.device,
                        metadata = deviceMetadata,
                    )
                }.getOrElse { error ->
                    captureFailureDeferredRef.get()?.complete(error)
                    if (!failure.isCompleted) {
                        failure.complete(error)
                    }
                    safelyCloseGatt(gatt)
                    return
                }
                measurementDeferredRef.get()?.complete(measurement)

                // The draft is built from the screen passed in at connect time, so the values map
                // onto that screen's metric ids.
                val session = PreparedMeasurementSession(
                    driverId = driverId,
                    title = "Измерение получено",
                    details = "Данные лежат в памяти до нажатия кнопки «Сохранить значение».",
                    screen = screen,
                    capture = buildDraft(
                        screen = screen,
                        measurement = measurement,
                    ),
                )

                // Only the first reading becomes the session; any later notification cannot
                // replace it.
                if (!completion.isCompleted) {
                    completion.complete(session)
                }
                // One reading is all that is needed, so the link is dropped right away instead of
                // waiting for the timeout.
                safelyCloseGatt(gatt)
            }

            override fun onDescriptorWrite(
                gatt: BluetoothGatt,
                descriptor: BluetoothGattDescriptor,
                status: Int,
            ) {
                // A failed write of any descriptor ends the attempt, since the only write made
                // here is the subscription.
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    closeWithError(
                        gatt,
                        failure,
                        "Не удалось подписаться на измерения тонометра.",
                    )
                    return
                }

                // The subscription is active, so incoming measurements can now be awaited.
                if (descriptor.uuid == CLIENT_CHARACTERISTIC_CONFIG_UUID && captureStarted.compareAndSet(false, true)) {
                    measurementDeferredRef.set(CompletableDeferred())
                    captureFailureDeferredRef.set(CompletableDeferred())
                }
            }

            override fun onCharacteristicRead(
                gatt: BluetoothGatt,
                characteristic: BluetoothGattCharacteristic,
                value: ByteArray,
                status: Int,
            ) {
                // Failed reads leave the metadata as it was. Text is decoded as UTF-8 with NUL
                // padding and whitespace trimmed, and a blank result keeps the old value. The
                // battery byte is read unsigned, so 0x64 gives 100.
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    val current = deviceMetadata
                    deviceMetadata = when (characteristic.uuid) {
                        MANUFACTURER_NAME_UUID -> current.copy(
                            vendor = value.toString(Charsets.UTF_8).trim('\u0000').trim().ifBlank { current.vendor },
                        )
                        MODEL_NUMBER_UUID -> current.copy(
                            model = value.toString(Charsets.UTF_8).trim('\u0000').trim().ifBlank { current.model },
                        )
                        FIRMWARE_REVISION_UUID -> current.copy(
                            firmwareVersion = value.toString(Charsets.UTF_8).trim('\u0000').trim().ifBlank { current.firmwareVersion },
                        )
                        BATTERY_LEVEL_UUID -> current.copy(
                            batteryLevel = value.firstOrNull()?.toInt()?.and(0xFF) ?: current.batteryLevel,
                        )
                        else -> current
                    }
                }
            }
        }

        // autoConnect false asks for a direct connection now, and TRANSPORT_LE forces LE instead
        // of classic Bluetooth.
        return device.connectGatt(context, false, callback, BluetoothDevice.TRANSPORT_LE)!!
    }

    /**
     * Subscribes in two steps: first local delivery of changes is turned on, then the CCCD on the
     * device is written. Each failure completes failure only if nothing else has, and closes the
     * connection.
     */
    @SuppressLint("MissingPermission")
    internal fun enableMeasurementIndication(
        gatt: BluetoothGatt,
        characteristic: BluetoothGattCharacteristic,
        failure: CompletableDeferred<Throwable>,
    ) {
        val notificationResult = gatt.setCharacteristicNotification(characteristic, true)
        if (!notificationResult) {
            if (!failure.isCompleted) {
                failure.complete(IllegalStateException("Не удалось включить уведомления характеристики тонометра."))
            }
            safelyCloseGatt(gatt)
            return
        }

        val descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG_UUID)
        if (descriptor == null) {
            if (!failure.isCompleted) {
                failure.complete(IllegalStateException("CCCD descriptor не найден."))
            }
            safelyCloseGatt(gatt)
            return
        }

        // Indication is preferred when the characteristic supports it; otherwise plain
        // notification is requested.
        val value = if (characteristic.properties and BluetoothGattCharacteristic.PROPERTY_INDICATE != 0) {
            BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
        } else {
            BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
        }
        // Uses the older write form, where the value is set on the descriptor first; the result
        // comes back in onDescriptorWrite.
        @Suppress("DEPRECATION")
        descriptor.value = value
        @Suppress("DEPRECATION")
        val writeResult = gatt.writeDescriptor(descriptor)
        if (!writeResult) {
            if (!failure.isCompleted) {
                failure.complete(IllegalStateException("Не удалось подписаться на измерения тонометра."))
            }
            safelyCloseGatt(gatt)
        }
    }

    /**
     * Closes before signaling, so a caller that wakes up on the failure finds the connection
     * already released.
     */
    @SuppressLint("MissingPermission")
    private fun closeWithError(
        gatt: BluetoothGatt,
        failure: CompletableDeferred<Throwable>,
        message: String,
    ) {
        safelyCloseGatt(gatt)
        if (!failure.isCompleted) {
            failure.complete(IllegalStateException(message))
        }
    }

    /**
     * Each call is wrapped on its own, so an exception from disconnect does not stop close from
     * running.
     */
    @SuppressLint("MissingPermission")
    internal fun safelyCloseGatt(gatt: BluetoothGatt) {
        runCatching { gatt.disconnect() }
        runCatching { gatt.close() }
    }

    /**
     * Reads values cached on the characteristics, which are null if nothing was read. A missing
     * service or characteristic keeps the current field instead of clearing it.
     */
    @SuppressLint("MissingPermission")
    internal fun readMetadata(
        gatt: BluetoothGatt,
        current: DeviceMetadata,
    ): DeviceMetadata {
        val deviceInfo = gatt.getService(DEVICE_INFORMATION_SERVICE_UUID)
        val batteryService = gatt.getService(BATTERY_SERVICE_UUID)

        return current.copy(
            vendor = deviceInfo.readUtf8ValueOrNull(MANUFACTURER_NAME_UUID) ?: current.vendor,
            model = deviceInfo.readUtf8ValueOrNull(MODEL_NUMBER_UUID) ?: current.model,
            firmwareVersion = deviceInfo.readUtf8ValueOrNull(FIRMWARE_REVISION_UUID) ?: current.firmwareVersion,
            batteryLevel = batteryService.readBatteryLevelOrNull() ?: current.batteryLevel,
        )
    }

    /**
     * Returns null for a missing service, characteristic or value, and for empty bytes or text
     * that is blank after trimming NUL and whitespace.
     */
    private fun BluetoothGattService?.readUtf8ValueOrNull(characteristicUuid: UUID): String? {
        val characteristic = this?.getCharacteristic(characteristicUuid) ?: return null
        @Suppress("DEPRECATION")
        val value = characteristic.value ?: return null
        return value.takeIf { it.isNotEmpty() }
            ?.toString(Charsets.UTF_8)
            ?.trim('\u0000')
            ?.trim()
            ?.takeIf { it.isNotBlank() }
    }

    /**
     * The first byte is read as unsigned, so a byte of 0xFF gives 255 rather than -1.
     */
    private fun BluetoothGattService?.readBatteryLevelOrNull(): Int? {
        val characteristic = this?.getCharacteristic(BATTERY_LEVEL_UUID) ?: return null
        @Suppress("DEPRECATION")
        val value = characteristic.value ?: return null
        return value.firstOrNull()?.toInt()?.and(0xFF)
    }

    /**
     * Maps the parsed reading onto the screen's metric ids. The primary metric always gets a
     * value. Diastolic, pulse and mean pressure are added only when the screen lists a matching
     * secondary metric and the reading has that value. sortOrder runs 0 to 3 in that fixed order,
     * even when some entries are skipped.
     */
    internal fun buildDraft(
        screen: MeasurementScreenDto,
        measurement: UvsTonMeasurement,
    ): CapturedMeasurementDraft {
        val values = mutableListOf<MeasurementCaptureValueRequest>()
        val primaryCode = screen.metric.primaryMetricCode.lowercase(Locale.ROOT)
        val diastolicMetric = screen.metric.secondaryMetrics.firstOrNull { metric ->
            metric.code.equals("diastolic", ignoreCase = true) ||
                metric.code.equals("dbp", ignoreCase = true) ||
                metric.code.equals("diastolic_bp", ignoreCase = true) ||
                metric.code.equals("blood_pressure_diastolic", ignoreCase = true)
        }
        val pulseMetric = screen.metric.secondaryMetrics.firstOrNull { metric ->
            metric.code.equals("pulse", ignoreCase = true) ||
                metric.code.equals("heart_rate", ignoreCase = true) ||
                metric.code.equals("hr", ignoreCase = true) ||
                metric.code.equals("pulse_rate", ignoreCase = true)
        }
        val meanArterialPressureMetric = screen.metric.secondaryMetrics.firstOrNull { metric ->
            metric.code.equals("map", ignoreCase = true) ||
                metric.code.equals("mean_arterial_pressure", ignoreCase = true) ||
                metric.code.equals("mean_pressure", ignoreCase = true)
        }

        // A primary code such as "SBP", or any code not in the diastolic list, gets the systolic
        // value; for example, a reading of 120/80 gives 120.
        val primaryValue = when (primaryCode) {
            "diastolic", "dbp", "diastolic_bp", "blood_pressure_diastolic" -> measurement.diastolic
            else -> measurement.systolic
        }

        values += MeasurementCaptureValueRequest(
            metric = screen.metric.primaryMetricId,
            numericValue = primaryValue,
            unit = measurement.unit,
            measuredAt = measurement.capturedAt,
            sortOrder = 0,
        )

        // Skipped when the primary metric already holds the diastolic value, so the same number is
        // not sent twice.
        if (diastolicMetric != null && primaryCode !in setOf("diastolic", "dbp", "diastolic_bp", "blood_pressure_diastolic")) {
            values += MeasurementCaptureValueRequest(
                metric = diastolicMetric.id,
                numericValue = measurement.diastolic,
                unit = measurement.unit,
                measuredAt = measurement.capturedAt,
                sortOrder = 1,
            )
        }

        // The pulse has its own fixed unit, because the measurement's unit describes pressure
        // only.
        if (pulseMetric != null && measurement.pulseRate != null) {
            values += MeasurementCaptureValueRequest(
                metric = pulseMetric.id,
                numericValue = measurement.pulseRate,
                unit = "уд/мин",
                measuredAt = measurement.capturedAt,
                sortOrder = 2,
            )
        }

        // No null check here: the mean arterial pressure is always part of the fixed 7-byte head
        // of the payload. A reserved code (NaN) is left out.
        if (meanArterialPressureMetric != null && !measurement.meanArterialPressure.isNaN()) {
            values += MeasurementCaptureValueRequest(
                metric = meanArterialPressureMetric.id,
                numericValue = measurement.meanArterialPressure,
                unit = measurement.unit,
                measuredAt = measurement.capturedAt,
                sortOrder = 3,
            )
        }

        return CapturedMeasurementDraft(
            capturedAt = measurement.capturedAt,
            values = values,
            deviceVendor = measurement.vendor,
            deviceModel = measurement.model,
            deviceIdentifier = measurement.identifier,
            firmwareVersion = measurement.firmwareVersion,
        )
    }

    /**
     * Reads the standard Blood Pressure Measurement layout: a flags byte, then three little-endian
     * SFLOATs for systolic, diastolic and mean pressure at offsets 1, 3 and 5, then optional
     * fields in flag order. Pressures are returned in mmHg whatever unit the device used.
     */
    internal fun parseBloodPressureMeasurement(
        bytes: ByteArray,
        device: BluetoothDevice,
        metadata: DeviceMetadata,
    ): UvsTonMeasurement {
        check(bytes.size >= 7) { "Недостаточно данных в BLE measurement payload." }

        var offset = 0
        // Bit 0 selects kPa, and bits 1 to 4 mark the optional timestamp, pulse, user id and
        // status fields.
        val flags = bytes[offset].toInt() and 0xFF
        offset += 1

        val unitIsKpa = flags and 0x01 != 0
        val hasTimestamp = flags and 0x02 != 0
        val hasPulseRate = flags and 0x04 != 0
        val hasUserIdPresent = flags and 0x08 != 0
        val hasMeasurementStatus = flags and 0x10 != 0

        var systolic = parseSfloat(bytes, offset)
        offset += 2
        var diastolic = parseSfloat(bytes, offset)
        offset += 2
        var meanArterialPressure = parseSfloat(bytes, offset)
        offset += 2
        // Reserved SFLOAT codes come back as NaN, so a device that sends one of them for systolic
        // or diastolic fails here. A NaN mean pressure is allowed through.
        check(!systolic.isNaN() && !diastolic.isNaN()) { "Тонометр не передал значение давления." }

        // For example, 16.0 kPa becomes about 120.01 mmHg. A NaN mean pressure stays NaN.
        if (unitIsKpa) {
            systolic = kpaToMmhg(systolic)
            diastolic = kpaToMmhg(diastolic)
            meanArterialPressure = kpaToMmhg(meanArterialPressure)
        }

        // The timestamp is 7 bytes: a little-endian year, then month, day, hour, minute and
        // second. It is used only when the flag is set and the bytes are actually present.
        val capturedAt = if (hasTimestamp && bytes.size >= offset + 7) {
            val year = uint16(bytes, offset)
            val month = uint8(bytes, offset + 2)
            val day = uint8(bytes, offset + 3)
            val hour = uint8(bytes, offset + 4)
            val minute = uint8(bytes, offset + 5)
            val second = uint8(bytes, offset + 6)
            offset += 7
            // Out-of-range parts are clamped, not rejected. For example, year 0 with month 0 and
            // day 31 gives 2000-01-31, and year 2023 with month 2 and day 31 gives 2023-02-28. The
            // result is ISO text with the system zone's offset.
            LocalDateTime.of(year.coerceAtLeast(2000), month.coerceIn(1, 12), day.coerceIn(1, YearMonth.of(year.coerceAtLeast(2000), month.coerceIn(1, 12)).lengthOfMonth()), hour.coerceIn(0, 23), minute.coerceIn(0, 59), second.coerceIn(0, 59))
                .atZone(ZoneId.systemDefault())
                .toOffsetDateTime()
                .toString()
        } else {
            // Without a usable device timestamp, the time the payload is parsed is used instead.
            OffsetDateTime.now().toString()
        }

        // A reserved pulse code gives null rather than NaN, so buildDraft leaves the pulse out.
        val pulseRate = if (hasPulseRate && bytes.size >= offset + 2) {
            parseSfloat(bytes, offset).also { offset += 2 }.takeUnless { it.isNaN() }
        } else {
            null
        }

        if (hasUserIdPresent && bytes.size >= offset + 1) {
            offset += 1
        }

        if (hasMeasurementStatus && bytes.size >= offset + 2) {
            offset += 2
        }

        // The unit is fixed because kPa values were already converted above. Metadata fields fall
        // back to the defaults and the device's own name and address.
        return UvsTonMeasurement(
            systolic = systolic,
            diastolic = diastolic,
            meanArterialPressure = meanArterialPressure,
            pulseRate = pulseRate,
            unit = "мм рт. ст.",
            capturedAt = capturedAt,
            vendor = metadata.vendor ?: DEFAULT_VENDOR,
            model = metadata.model ?: device.name ?: KNOWN_DEVICE_NAME,
            identifier = metadata.identifier ?: device.address ?: device.name,
            firmwareVersion = metadata.firmwareVersion,
            batteryLevel = metadata.batteryLevel,
        )
    }

    // 16-bit SFLOAT: signed 12-bit mantissa, signed 4-bit base-10 exponent.
    private fun parseSfloat(bytes: ByteArray, offset: Int): Double {
        // Returns 0.0, not NaN, when the two bytes are missing. The 7-byte check in the parser
        // keeps the three pressures in range.
        if (bytes.size < offset + 2) return 0.0
        val raw = uint16(bytes, offset)
        var mantissa = raw and 0x0FFF
        var exponent = raw shr 12
        // Raw 0x07FE-0x0802 are the reserved codes (infinities, NaN, NRes): no value.
        if (raw in 0x07FE..0x0802) return Double.NaN
        // Sign-extends both parts. For example, bytes B0 F4 give raw 0xF4B0: mantissa 0x4B0 is
        // 1200, exponent 0xF becomes -1, and the result is 120.0.
        if (mantissa >= 0x0800) mantissa -= 0x1000
        if (exponent >= 0x0008) exponent -= 0x0010
        return mantissa * 10.0.pow(exponent.toDouble())
    }

    /**
     * 1 kPa is about 7.50062 mmHg.
     */
    private fun kpaToMmhg(value: Double): Double = value * 7.50062

    private fun uint8(bytes: ByteArray, offset: Int): Int {
        return bytes[offset].toInt() and 0xFF
    }

    /**
     * Little-endian: bytes E7 07 give 0x07E7, which is 2023.
     */
    private fun uint16(bytes: ByteArray, offset: Int): Int {
        return (bytes[offset].toInt() and 0xFF) or
            ((bytes[offset + 1].toInt() and 0xFF) shl 8)
    }

    /**
     * Pressures here are always in mmHg. meanArterialPressure can be NaN and pulseRate can be
     * null. capturedAt is ISO-8601 text with an offset.
     */
    internal data class UvsTonMeasurement(
        val systolic: Double,
        val diastolic: Double,
        val meanArterialPressure: Double,
        val pulseRate: Double? = null,
        val unit: String,
        val capturedAt: String,
        val vendor: String?,
        val model: String?,
        val identifier: String?,
        val firmwareVersion: String?,
        val batteryLevel: Int?,
    )

    /**
     * Never changed in place: the GATT callback replaces it with copies, and the parser reads
     * whichever copy is current when the notification arrives.
     */
    internal data class DeviceMetadata(
        val vendor: String?,
        val model: String?,
        val firmwareVersion: String?,
        val batteryLevel: Int?,
        val identifier: String?,
    )

    companion object {
        /**
         * Both budgets also cover the time the user needs to take the measurement, not just the
         * connection.
         */
        private const val SCAN_AND_CAPTURE_TIMEOUT_MS = 45_000L
        private const val CONNECT_AND_CAPTURE_TIMEOUT_MS = 45_000L
        /**
         * Used as the vendor when no manufacturer name was read from the device.
         */
        private const val DEFAULT_VENDOR = "PM&HM"
        private const val KNOWN_DEVICE_NAME = "UVS01-TON"
        /**
         * The UUIDs here are standard Bluetooth SIG 16-bit assigned numbers on the Bluetooth base
         * UUID: the Blood Pressure service and its measurement, Device Information, Battery, their
         * characteristics, and the Client Characteristic Configuration descriptor.
         */
        internal val BLOOD_PRESSURE_SERVICE_UUID = UUID.fromString("00001810-0000-1000-8000-00805f9b34fb")
        internal val BLOOD_PRESSURE_MEASUREMENT_UUID = UUID.fromString("00002A35-0000-1000-8000-00805f9b34fb")
        private val DEVICE_INFORMATION_SERVICE_UUID = UUID.fromString("0000180A-0000-1000-8000-00805f9b34fb")
        private val BATTERY_SERVICE_UUID = UUID.fromString("0000180F-0000-1000-8000-00805f9b34fb")
        private val MANUFACTURER_NAME_UUID = UUID.fromString("00002A29-0000-1000-8000-00805f9b34fb")
        private val MODEL_NUMBER_UUID = UUID.fromString("00002A24-0000-1000-8000-00805f9b34fb")
        private val FIRMWARE_REVISION_UUID = UUID.fromString("00002A26-0000-1000-8000-00805f9b34fb")
        private val BATTERY_LEVEL_UUID = UUID.fromString("00002A19-0000-1000-8000-00805f9b34fb")
        private val CLIENT_CHARACTERISTIC_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
    }
}
