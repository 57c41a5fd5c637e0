/*
 * Connects Android BLE pulse oximeters, collects SpO₂, pulse and pulse-amplitude readings for at
 * least 30 seconds, and turns their median into a measurement draft for the screen's metrics.
 * prepare first tries the stored preferred device and falls back to a scan. Both paths end in
 * connectGattForPreparation, whose GATT callback completes a PreparedMeasurementSession as soon as
 * a usable characteristic is found, then subscribes to it or polls it by reads. Each packet goes
 * through handleCharacteristicValue, which parses it by characteristic UUID, feeds a
 * per-connection PulseOximeterCaptureAccumulator, reports live status and completes the capture
 * deferred once a final value exists. The session's captureAction waits on that deferred and maps
 * the result through buildDraft.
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
import com.bralatix.healthbag.data.measurements.CapturedMeasurementDraft
import com.bralatix.healthbag.data.measurements.MeasurementCaptureValueRequest
import com.bralatix.healthbag.data.measurements.MeasurementConnectionStatus
import com.bralatix.healthbag.data.measurements.MeasurementConnectionStep
import com.bralatix.healthbag.data.measurements.MeasurementLiveValue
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
import kotlin.math.roundToInt
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.selects.select
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

/**
 * The only state kept across calls is the preferred-device store; all connection and capture state
 * is local to each prepare call.
 */
class StandardPulseOximeterBleDriver(
    private val preferredBleDeviceStore: PreferredBleDeviceStore,
) : MeasurementBleDriver {
    override val driverId: String = "ble_standard_pulse_oximeter"

    /**
     * ECG screens are rejected before any code is checked. Otherwise the screen is claimed when
     * the group code is one of the listed oximetry groups, or when the primary or any secondary
     * metric code is an SpO₂, pulse or PAI code, all compared in lowercase. For example, a group
     * "vitals" with primary "heart_rate" is accepted through isPulseCode.
     */
    override fun supports(groupId: Int, primaryMetricId: Int, screen: MeasurementScreenDto): Boolean {
        if (screen.isEcgMetric()) return false
        val group = screen.metric.groupCode.lowercase()
        val primary = screen.metric.primaryMetricCode.lowercase()
        val secondaryCodes = screen.metric.secondaryMetrics.map { it.code.lowercase() }
        return group in setOf("spo2", "oxygen", "pulse_oximeter", "oximeter", "saturation") ||
            primary.isSpo2Code() || primary.isPulseCode() || primary.isPaiCode() ||
            secondaryCodes.any { it.isSpo2Code() || it.isPulseCode() || it.isPaiCode() }
    }

    /**
     * Runs on Dispatchers.IO and wraps everything in runCatching, so a missing adapter, disabled
     * Bluetooth or failed scan comes back as a failed Result rather than an exception. A stored
     * preferred device is tried by direct connection first. Any failure there, including the
     * connect timeout and an address that getRemoteDevice rejects, falls through to a scan that
     * still recognises that address.
     */
    override suspend fun prepare(
        context: Context,
        groupId: Int,
        primaryMetricId: Int,
        screen: MeasurementScreenDto,
        onStatus: (MeasurementConnectionStatus) -> Unit,
    ): Result<PreparedMeasurementSession> = withContext(Dispatchers.IO) {
        runCatching {
            val preferredDevice = preferredBleDeviceStore.currentPulseOximeterDevice()
            val bluetoothManager = context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
            val adapter = bluetoothManager.adapter ?: error("Bluetooth адаптер недоступен на этом устройстве.")
            if (!adapter.isEnabled) error("Bluetooth выключен. Включи Bluetooth и повтори измерение.")

            if (preferredDevice != null) {
                val prepared = runCatching { connectAndPrepare(context, adapter.getRemoteDevice(preferredDevice.address), screen, onStatus) }
                prepared.getOrElse { scanAndPrepare(context, adapter, screen, preferredDevice.address, onStatus) }
            } else {
                scanAndPrepare(context, adapter, screen, null, onStatus)
            }
        }
    }

    /**
     * Scans with no filters in low-latency mode and connects to the first result that either has
     * the preferred address (compared case-insensitively) or passes isPotentialPulseOximeter. The
     * scan and GATT callbacks signal back through two deferreds, and the caller selects whichever
     * completes first within SCAN_AND_CAPTURE_TIMEOUT_MS (45 s). Because the session is completed
     * at service discovery, this timeout covers scanning, connecting and discovery but not the
     * capture itself.
     */
    @SuppressLint("MissingPermission")
    private suspend fun scanAndPrepare(context: Context, adapter: BluetoothAdapter, screen: MeasurementScreenDto, preferredAddress: String?, onStatus: (MeasurementConnectionStatus) -> Unit): PreparedMeasurementSession {
        val scanner = adapter.bluetoothLeScanner ?: error("BLE scanner недоступен.")
        val sessionDeferred = CompletableDeferred<PreparedMeasurementSession>()
        val failureDeferred = CompletableDeferred<Throwable>()
        // Holds the connection started from a scan result, so later results are ignored and the
        // finally block can close it if no session was produced.
        val connectedGatt = AtomicReference<BluetoothGatt?>(null)
        val scanCallback = object : ScanCallback() {
            override fun onScanResult(callbackType: Int, result: ScanResult?) {
                val device = result?.device ?: return
                // Only the first matching report starts a GATT connection.
                if (sessionDeferred.isCompleted || connectedGatt.get() != null) return
                val isPreferredDevice = preferredAddress?.let { device.address.equals(it, ignoreCase = true) } == true
                if (!isPreferredDevice && !isPotentialPulseOximeter(result)) return
                onStatus(MeasurementConnectionStatus(step = MeasurementConnectionStep.CONNECTING, title = "Подключение", detail = "Найден ${result.device?.name ?: "пульсоксиметр"}"))
                try {
                    connectedGatt.set(connectGattForPreparation(context, device, screen, sessionDeferred, failureDeferred, onStatus))
                } catch (throwable: Throwable) {
                    // An exception from starting the connection becomes the scan's failure unless
                    // another failure already came first.
                    if (!failureDeferred.isCompleted) failureDeferred.complete(throwable)
                }
            }
            override fun onScanFailed(errorCode: Int) {
                if (!failureDeferred.isCompleted) failureDeferred.complete(IllegalStateException("Сканирование Bluetooth завершилось ошибкой: $errorCode"))
            }
        }
        onStatus(MeasurementConnectionStatus(step = MeasurementConnectionStep.SEARCHING, title = "Поиск устройства", detail = "Ищем пульсоксиметр поблизости"))
        // A report delay of 0 delivers every advertisement at once through onScanResult instead of
        // in batches.
        val settings = ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).setReportDelay(0).build()
        scanner.startScan(null, settings, scanCallback)
        try {
            return withTimeout(SCAN_AND_CAPTURE_TIMEOUT_MS) {
                select<PreparedMeasurementSession> {
                    sessionDeferred.onAwait { it }
                    failureDeferred.onAwait { throwable -> throw throwable }
                }
            }
        } finally {
            // Scanning stops on success, failure, timeout and cancellation alike, and a connection
            // that gave no session is closed.
            scanner.stopScan(scanCallback)
            if (!sessionDeferred.isCompleted) connectedGatt.get()?.let(::safelyCloseGatt)
        }
    }

    /**
     * Connects straight to a known device without scanning, using the same deferred pair and a 45
     * s timeout (CONNECT_AND_CAPTURE_TIMEOUT_MS) that, as on the scan path, ends at service
     * discovery. A timeout throws out of withTimeout, and prepare's inner runCatching turns it
     * into the scan fallback.
     */
    @SuppressLint("MissingPermission")
    private suspend fun connectAndPrepare(context: Context, device: BluetoothDevice, screen: MeasurementScreenDto, onStatus: (MeasurementConnectionStatus) -> Unit): PreparedMeasurementSession {
        val sessionDeferred = CompletableDeferred<PreparedMeasurementSession>()
        val failureDeferred = CompletableDeferred<Throwable>()
        onStatus(MeasurementConnectionStatus(step = MeasurementConnectionStep.CONNECTING, title = "Подключение", detail = "Подключаемся к пульсоксиметру"))
        // connectGatt returns its handle before any callback has run, so the session can only
        // arrive later through sessionDeferred.
        val gatt = connectGattForPreparation(context, device, screen, sessionDeferred, failureDeferred, onStatus)
        // A connection that gave no session is closed before the scan fallback.
        return try {
            withTimeout(CONNECT_AND_CAPTURE_TIMEOUT_MS) {
                select<PreparedMeasurementSession> {
                    sessionDeferred.onAwait { it }
                    failureDeferred.onAwait { throwable -> throw throwable }
                }
            }
        } finally {
            if (!sessionDeferred.isCompleted) safelyCloseGatt(gatt)
        }
    }

    /**
     * Builds the GATT callback for one connection and starts the connection with autoConnect off
     * over LE transport. The per-connection capture state (measurement deferred, capture failure
     * deferred, accumulator) starts as null and is filled in once, in onServicesDiscovered, and
     * the packet handlers read it through atomic references. Preparation errors go to the
     * failureDeferred passed in. enableUpdatesOrRead and the packet handler report to the capture
     * failure deferred instead.
     */
    @SuppressLint("MissingPermission")
    internal fun connectGattForPreparation(context: Context, device: BluetoothDevice, screen: MeasurementScreenDto, sessionDeferred: CompletableDeferred<PreparedMeasurementSession>, failureDeferred: CompletableDeferred<Throwable>, onStatus: (MeasurementConnectionStatus) -> Unit): BluetoothGatt {
        val measurementDeferredRef = AtomicReference<CompletableDeferred<BlePulseOximeterMeasurement>?>(null)
        val captureFailureDeferredRef = AtomicReference<CompletableDeferred<Throwable>?>(null)
        val captureAccumulatorRef = AtomicReference<PulseOximeterCaptureAccumulator?>(null)
        // Set once, when the session is created. It keeps a repeated onServicesDiscovered from
        // building a second session and silences disconnect errors after capture has begun.
        val captureStarted = AtomicBoolean(false)
        var measurementCharacteristic: BluetoothGattCharacteristic? = null
        val callback = object : BluetoothGattCallback() {
            override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
                // Any non-success status, whatever the new state, closes the connection and fails
                // preparation.
                if (status != BluetoothGatt.GATT_SUCCESS) return closeWithError(gatt, failureDeferred, "Не удалось подключиться к пульсоксиметру.")
                when (newState) {
                    BluetoothProfile.STATE_CONNECTED -> {
                        onStatus(MeasurementConnectionStatus(step = MeasurementConnectionStep.DISCOVERING_SERVICES, title = "Чтение данных", detail = "Считываем значения датчика"))
                        if (!gatt.discoverServices()) closeWithError(gatt, failureDeferred, "Не удалось обнаружить GATT-сервисы датчика.")
                    }
                    BluetoothProfile.STATE_DISCONNECTED -> {
                        // Once capture has started, a disconnect is not reported here; the capture
                        // then ends through its own deferreds or its timeout.
                        if (!captureStarted.get() && !failureDeferred.isCompleted) closeWithError(gatt, failureDeferred, "Устройство отключилось до начала измерения.")
                    }
                }
            }

            override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
                if (status != BluetoothGatt.GATT_SUCCESS) return closeWithError(gatt, failureDeferred, "Не удалось обнаружить GATT-сервисы датчика.")
                val characteristic = findPulseOximeterMeasurementCharacteristic(gatt)
                if (characteristic == null) {
                    closeWithError(gatt, failureDeferred, "Пульсоксиметр не отдал ожидаемый BLE-сервис или нужный режим передачи.")
                    return
                }
                // Kept so onDescriptorWrite can confirm that a characteristic was chosen before
                // reporting that notifications are on.
                measurementCharacteristic = characteristic
                if (captureStarted.compareAndSet(false, true)) {
                    // The accumulator's clock starts here, at service discovery, so the 30-second
                    // minimum and the 5-second warm-up count from this moment rather than from the
                    // first packet.
                    val capturedAtMillis = System.currentTimeMillis()
                    val accumulator = PulseOximeterCaptureAccumulator(startedAtMillis = capturedAtMillis)
                    val measurementDeferred = CompletableDeferred<BlePulseOximeterMeasurement>()
                    val captureFailureDeferred = CompletableDeferred<Throwable>()
                    measurementDeferredRef.set(measurementDeferred)
                    captureFailureDeferredRef.set(captureFailureDeferred)
                    captureAccumulatorRef.set(accumulator)
                    // The session is completed before the subscription is attempted, so prepare
                    // returns as soon as a characteristic is found. Subscription or read failures
                    // surface only when captureAction is awaited.
                    sessionDeferred.complete(
                        PreparedMeasurementSession(
                            closeAction = { safelyCloseGatt(gatt) },
                            captureAction = {
                                runCatching {
                                    // Waits at most MIN_CAPTURE_DURATION_MS + OXIMETER_WARMUP_MS +
                                    // 12 s, that is 30 000 + 5 000 + 12 000 = 47 000 ms, for a
                                    // final median or a capture failure. runCatching turns a
                                    // timeout or failure into a failed Result.
                                    val measurement = withTimeout(MIN_CAPTURE_DURATION_MS + OXIMETER_WARMUP_MS + 12_000L) {
                                        select<BlePulseOximeterMeasurement> {
                                            measurementDeferred.onAwait { it }
                                            captureFailureDeferred.onAwait { throwable -> throw throwable }
                                        }
                                    }
                                    buildDraft(screen, measurement)
                                }
                            },
                        ),
                    )
                    enableUpdatesOrRead(gatt, characteristic, captureFailureDeferred)
                }
            }

            // Android versions before API 33 deliver notifications through this overload, which
            // takes the value from the characteristic; later versions use the overload with an
            // explicit value array. Both forward to handleCharacteristicValue with the current
            // capture state.
            @Deprecated("Deprecated in Java")
            override fun onCharacteristicChanged(
                gatt: BluetoothGatt,
                characteristic: BluetoothGattCharacteristic,
            ) {
                @Suppress("DEPRECATION")
                val value = characteristic.value ?: return
                handleCharacteristicValue(
                    gatt = gatt,
                    characteristic = characteristic,
                    raw = value,
                    measurementDeferred = measurementDeferredRef.get(),
                    failureDeferred = captureFailureDeferredRef.get(),
                    accumulator = captureAccumulatorRef.get(),
                    onStatus = onStatus,
                )
            }

            override fun onCharacteristicChanged(
                gatt: BluetoothGatt,
                characteristic: BluetoothGattCharacteristic,
                value: ByteArray,
            ) {
                handleCharacteristicValue(
                    gatt = gatt,
                    characteristic = characteristic,
                    raw = value,
                    measurementDeferred = measurementDeferredRef.get(),
                    failureDeferred = captureFailureDeferredRef.get(),
                    accumulator = captureAccumulatorRef.get(),
                    onStatus = onStatus,
                )
            }

            // A read-only characteristic is read again after each answer until the capture ends.
            override fun onCharacteristicRead(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, value: ByteArray, status: Int) {
                // A failed read stops the polling loop, because no further read is requested.
                if (status != BluetoothGatt.GATT_SUCCESS) return
                onCharacteristicChanged(gatt, characteristic, value)
                // Polling continues only while both capture deferreds exist and neither is
                // complete. Once a final median completes, handleCharacteristicValue has already
                // closed the connection.
                if (measurementDeferredRef.get()?.isCompleted == false && captureFailureDeferredRef.get()?.isCompleted == false) gatt.readCharacteristic(characteristic)
            }

            // The pre-API-33 read callback takes the value from the characteristic and forwards it
            // to the value overload. A null value returns without re-reading, which also ends
            // polling.
            @Deprecated("Deprecated in Java")
            override fun onCharacteristicRead(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
                @Suppress("DEPRECATION")
                onCharacteristicRead(gatt, characteristic, characteristic.value ?: return, status)
            }

            override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
                // Only the client characteristic configuration descriptor written by
                // enableUpdatesOrRead matters here; writes to other descriptors are ignored.
                if (descriptor.uuid != CLIENT_CHARACTERISTIC_CONFIG_UUID) return
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    closeWithError(gatt, failureDeferred, "Не удалось включить уведомления характеристики пульсоксиметра.")
                    return
                }
                measurementCharacteristic?.let {
                    onStatus(MeasurementConnectionStatus(step = MeasurementConnectionStep.DISCOVERING_SERVICES, title = "Чтение данных", detail = "Уведомления включены"))
                } ?: closeWithError(gatt, failureDeferred, "Характеристика пульсоксиметра не инициализирована.")
            }
        }
        // autoConnect false makes a direct connection attempt, and TRANSPORT_LE forces LE on
        // dual-mode devices.
        return device.connectGatt(context, false, callback, BluetoothDevice.TRANSPORT_LE)
    }

    /**
     * Thrown when a packet holds no usable reading. handleCharacteristicValue drops it silently
     * and keeps the connection open, unlike any other parse exception.
     */
    private class MeasurementNotReadyException : IllegalStateException()

    /**
     * Picks the characteristic in a fixed order: the continuous measurement, then the spot-check
     * measurement in the pulse oximeter service, then the JKS notify characteristic in its
     * service, then any characteristic with a known UUID in any service, then the alternative UART
     * UUIDs matched as lowercase strings. The first three steps do not check properties. The last
     * two require notify, indicate or read, and the result is null when nothing matches.
     */
    internal fun findPulseOximeterMeasurementCharacteristic(gatt: BluetoothGatt): BluetoothGattCharacteristic? {
        return gatt.getService(PULSE_OXIMETER_SERVICE_UUID)?.getCharacteristic(PLX_CONTINUOUS_MEASUREMENT_UUID)
            ?: gatt.getService(PULSE_OXIMETER_SERVICE_UUID)?.getCharacteristic(PLX_SPOT_CHECK_MEASUREMENT_UUID)
            ?: gatt.getService(JKS_SERVICE_UUID)?.getCharacteristic(JKS_NOTIFY_UUID)
            ?: gatt.services.asSequence()
                .flatMap { service -> service.characteristics.asSequence() }
                .filter { characteristic -> characteristic.uuid in KNOWN_NOTIFY_UUIDS }
                .firstOrNull { characteristic -> characteristic.canNotifyIndicateOrRead() }
            ?: gatt.services.asSequence()
                .flatMap { service -> service.characteristics.asSequence() }
                .firstOrNull { characteristic ->
                    characteristic.canNotifyIndicateOrRead() &&
                        characteristic.uuid.toString().lowercase() in ALT_UART_NOTIFY_UUIDS
                }
    }

    private fun BluetoothGattCharacteristic.canNotifyIndicateOrRead(): Boolean {
        return (properties and BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0 ||
            (properties and BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0 ||
            (properties and BluetoothGattCharacteristic.PROPERTY_READ) != 0
    }

    /**
     * Parses one packet, adds it to the accumulator, reports live values and asks for a final
     * median at the current time. A final value completes the measurement deferred and closes the
     * connection, which ends the capture. A MeasurementNotReadyException leaves everything open
     * for the next packet. Any other exception completes the capture failure deferred with its
     * message and closes the connection.
     */
    internal fun handleCharacteristicValue(
        gatt: BluetoothGatt,
        characteristic: BluetoothGattCharacteristic,
        raw: ByteArray,
        measurementDeferred: CompletableDeferred<BlePulseOximeterMeasurement>?,
        failureDeferred: CompletableDeferred<Throwable>?,
        accumulator: PulseOximeterCaptureAccumulator?,
        onStatus: (MeasurementConnectionStatus) -> Unit,
    ) {
        runCatching {
            val parsed = parseMeasurement(characteristic.uuid, raw, gatt.device)
            // Without a capture accumulator, a fresh one dated MIN_CAPTURE_DURATION_MS back is
            // made for each packet. It passes the 30-second check but holds at most one reading,
            // fewer than MIN_VALID_OXIMETER_READINGS, so no final value results.
            val active = accumulator ?: PulseOximeterCaptureAccumulator(startedAtMillis = System.currentTimeMillis() - MIN_CAPTURE_DURATION_MS)
            active.add(parsed)
            reportLiveMeasurementStatus(active, parsed, onStatus)
            active.buildFinalMeasurementOrNull(System.currentTimeMillis())
        }.onSuccess { finalMeasurement ->
            if (finalMeasurement != null) {
                measurementDeferred?.takeIf { !it.isCompleted }?.complete(finalMeasurement)
                safelyCloseGatt(gatt)
            }
        }.onFailure { throwable ->
            if (throwable is MeasurementNotReadyException) return
            if (failureDeferred?.isCompleted == false) {
                failureDeferred.complete(IllegalStateException(throwable.message ?: "Не удалось распарсить данные пульсоксиметра."))
            }
            safelyCloseGatt(gatt)
        }
    }

    /**
     * Known characteristics use their own parser. An unknown UUID tries the JKS-like framing, then
     * the standard continuous layout, then the compact 9-byte layout, and the first non-null
     * result wins. A null from every parser becomes MeasurementNotReadyException.
     */
    private fun parseMeasurement(uuid: UUID, bytes: ByteArray, device: BluetoothDevice): BlePulseOximeterMeasurement {
        val parsed = when (uuid) {
            PLX_CONTINUOUS_MEASUREMENT_UUID -> parseContinuousMeasurement(bytes, device)
            PLX_SPOT_CHECK_MEASUREMENT_UUID -> parseSpotCheckMeasurement(bytes, device)
            JKS_NOTIFY_UUID -> parseJks50cLikeMeasurement(bytes, device)
            else -> parseJks50cLikeMeasurement(bytes, device)
                ?: parseStandardContinuousMeasurement(bytes, device)
                ?: parseCompactVendorContinuousMeasurement(bytes, device)
        }
        return parsed ?: throw MeasurementNotReadyException()
    }

    /**
     * Called after add, so the packet count already includes the latest packet if it was in range.
     * The detail shows elapsed/30 until 30 whole seconds have passed and a refining message after
     * that. Live values show the latest packet's SpO₂ and pulse rounded to integers, PI when
     * present, and the count of stored readings.
     */
    internal fun reportLiveMeasurementStatus(
        accumulator: PulseOximeterCaptureAccumulator,
        latest: BlePulseOximeterMeasurement?,
        onStatus: (MeasurementConnectionStatus) -> Unit,
    ) {
        val now = System.currentTimeMillis()
        val elapsedSeconds = accumulator.elapsedSeconds(now)
        // Elapsed time is floored to whole seconds, so 12.9 s shows as "12/30 с".
        val details = when {
            elapsedSeconds < MIN_CAPTURE_DURATION_SECONDS -> "Собираем стабильные показания: ${elapsedSeconds}/${MIN_CAPTURE_DURATION_SECONDS} с"
            else -> "Уточняем стабильное значение"
        }
        onStatus(
            MeasurementConnectionStatus(
                step = MeasurementConnectionStep.CONNECTING,
                title = "Измерение",
                detail = details,
                liveValues = buildList {
                    latest?.let {
                        add(MeasurementLiveValue("SpO₂", it.spo2.roundToInt().toString(), "%"))
                        add(MeasurementLiveValue("Пульс", it.pulseRate.roundToInt().toString(), "уд/мин"))
                        it.pulseAmplitudeIndex?.let { pai -> add(MeasurementLiveValue("PI", formatPulseOximeterNumber(pai), "%")) }
                    }
                    add(MeasurementLiveValue("Пакеты", accumulator.validReadingCount.toString()))
                },
            ),
        )
    }

    /**
     * Indicate is preferred over notify when both are offered. A characteristic with neither is
     * polled by reads if it is readable and rejected otherwise. Each failure completes the capture
     * failure deferred if it is still open and closes the connection.
     */
    @SuppressLint("MissingPermission")
    internal fun enableUpdatesOrRead(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, failureDeferred: CompletableDeferred<Throwable>) {
        // Kotlin's infix and binds tighter than !=, so each line tests (properties and flag) != 0.
        val canIndicate = characteristic.properties and BluetoothGattCharacteristic.PROPERTY_INDICATE != 0
        val canNotify = characteristic.properties and BluetoothGattCharacteristic.PROPERTY_NOTIFY != 0
        val canRead = characteristic.properties and BluetoothGattCharacteristic.PROPERTY_READ != 0

        if (!canIndicate && !canNotify) {
            if (canRead) {
                // A read-only characteristic is read instead of subscribed; onCharacteristicRead
                // reads it again.
                if (!gatt.readCharacteristic(characteristic)) {
                    if (!failureDeferred.isCompleted) {
                        failureDeferred.complete(IllegalStateException("Не удалось прочитать значение пульсоксиметра."))
                    }
                    safelyCloseGatt(gatt)
                }
            } else {
                if (!failureDeferred.isCompleted) {
                    failureDeferred.complete(IllegalStateException("Характеристика пульсоксиметра не поддерживает notify/indicate/read."))
                }
                safelyCloseGatt(gatt)
            }
            return
        }

        // setCharacteristicNotification only enables local delivery; the device sends nothing
        // until the CCCD write below succeeds.
        if (!gatt.setCharacteristicNotification(characteristic, true)) {
            if (!failureDeferred.isCompleted) {
                failureDeferred.complete(IllegalStateException("Не удалось включить уведомления характеристики пульсоксиметра."))
            }
            safelyCloseGatt(gatt)
            return
        }

        val cccd = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG_UUID)
        if (cccd == null) {
            if (!failureDeferred.isCompleted) {
                failureDeferred.complete(IllegalStateException("CCCD descriptor не найден у характеристики пульсоксиметра."))
            }
            safelyCloseGatt(gatt)
            return
        }

        val value = if (canIndicate) {
            BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
        } else {
            BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
        }
        // Sets the value on the descriptor object and writes it with the older writeDescriptor
        // overload; the result arrives in onDescriptorWrite.
        cccd.value = value
        if (!gatt.writeDescriptor(cccd)) {
            if (!failureDeferred.isCompleted) {
                failureDeferred.complete(IllegalStateException("Не удалось подписаться на обновления пульсоксиметра."))
            }
            safelyCloseGatt(gatt)
        }
    }

    /**
     * A scan result is a candidate when its advertisement lists the pulse oximeter or JKS service
     * UUID. Otherwise the device name and the advertised name are joined, lowercased and searched
     * for any OXIMETER_NAME_HINTS substring; for example, "MyOxi Sensor" matches through "oxi".
     */
    @SuppressLint("MissingPermission")
    internal fun isPotentialPulseOximeter(result: ScanResult): Boolean {
        val serviceUuid = result.scanRecord?.serviceUuids?.any { uuid ->
            uuid.uuid == PULSE_OXIMETER_SERVICE_UUID || uuid.uuid == JKS_SERVICE_UUID
        } ?: false
        if (serviceUuid) return true
        val name = (result.device?.name.orEmpty() + " " + result.scanRecord?.deviceName.orEmpty()).lowercase()
        return OXIMETER_NAME_HINTS.any { name.contains(it) }
    }

    /**
     * Holds one reading or one aggregated result. Parsers fill only the values, model and
     * identifier, so readingsCount, captureDurationSeconds and aggregationMethod keep their
     * single-packet defaults until buildFinalMeasurementOrNull replaces them. capturedAtMillis is
     * reset in add, and no parser here sets vendor or firmwareVersion.
     */
    data class BlePulseOximeterMeasurement(
        val spo2: Double,
        val pulseRate: Double,
        val pulseAmplitudeIndex: Double? = null,
        val capturedAt: String,
        val capturedAtMillis: Long = System.currentTimeMillis(),
        val vendor: String? = null,
        val model: String? = null,
        val identifier: String? = null,
        val firmwareVersion: String? = null,
        val readingsCount: Int = 1,
        val captureDurationSeconds: Int = 0,
        val aggregationMethod: String = "single_packet",
    )

    /**
     * Used for the continuous characteristic. It tries the standard layout, then the compact
     * layout, and throws MeasurementNotReadyException if neither yields an in-range pair.
     */
    private fun parseContinuousMeasurement(bytes: ByteArray, device: BluetoothDevice): BlePulseOximeterMeasurement {
        return parseStandardContinuousMeasurement(bytes, device)
            ?: parseCompactVendorContinuousMeasurement(bytes, device)
            ?: throw MeasurementNotReadyException()
    }

    /**
     * Reads the flags, then the normal SpO₂ and pulse as SFLOATs, then the optional fast and slow
     * pairs and a PAI, advancing the offset only for fields whose flag bit is set and whose bytes
     * are present. Bits 0x04 and 0x08 are skipped by 2 and 3 bytes without being read. The first
     * of the normal, fast and slow pairs whose rounded values are in range is returned; for
     * example, [0x00, 0x62, 0x00, 0x48, 0x00] gives SpO₂ 98 and pulse 72.
     */
    @SuppressLint("MissingPermission")
    private fun parseStandardContinuousMeasurement(bytes: ByteArray, device: BluetoothDevice): BlePulseOximeterMeasurement? {
        if (bytes.size < 5) return null
        var offset = 0
        val flags = uint8(bytes, offset).also { offset += 1 }
        val normalSpo2 = parseSfloat(bytes, offset).also { offset += 2 }
        val normalPulseRate = parseSfloat(bytes, offset).also { offset += 2 }
        var fastSpo2: Double? = null
        var fastPulseRate: Double? = null
        var slowSpo2: Double? = null
        var slowPulseRate: Double? = null

        if (flags and 0x01 != 0 && bytes.size >= offset + 4) {
            fastSpo2 = parseSfloat(bytes, offset)
            offset += 2
            fastPulseRate = parseSfloat(bytes, offset)
            offset += 2
        }
        if (flags and 0x02 != 0 && bytes.size >= offset + 4) {
            slowSpo2 = parseSfloat(bytes, offset)
            offset += 2
            slowPulseRate = parseSfloat(bytes, offset)
            offset += 2
        }
        if (flags and 0x04 != 0 && bytes.size >= offset + 2) {
            offset += 2
        }
        if (flags and 0x08 != 0 && bytes.size >= offset + 3) {
            offset += 3
        }

        var pulseAmplitudeIndex: Double? = null
        if (flags and 0x10 != 0 && bytes.size >= offset + 2) {
            val parsedPai = parseSfloat(bytes, offset)
            // A PAI that is NaN, infinite, zero or negative is dropped rather than failing the
            // packet.
            if (!parsedPai.isNaN() && parsedPai.isFinite() && parsedPai > 0.0) {
                pulseAmplitudeIndex = parsedPai
            }
        }

        val candidates = listOf(normalSpo2 to normalPulseRate, fastSpo2 to fastPulseRate, slowSpo2 to slowPulseRate)
        val pair = candidates.firstOrNull { (spo2, pulse) ->
            spo2 != null && pulse != null && spo2.isFinite() && pulse.isFinite() &&
                spo2.roundToInt() in VALID_SPO2_RANGE && pulse.roundToInt() in VALID_PULSE_RANGE
        } ?: return null

        val spo2 = pair.first ?: return null
        val pulseRate = pair.second ?: return null
        return BlePulseOximeterMeasurement(
            spo2 = spo2,
            pulseRate = pulseRate,
            pulseAmplitudeIndex = pulseAmplitudeIndex,
            capturedAt = OffsetDateTime.now().toString(),
            model = device.name ?: "Пульсоксиметр",
            identifier = device.address ?: device.name,
        )
    }

    /**
     * Accepts only a 9-byte packet with flags 0 or 1 and zero bytes at positions 2–4 and 6–8,
     * taking SpO₂ from byte 1 and pulse from byte 5. For example, [0x00, 0x61, 0, 0, 0, 0x4B, 0,
     * 0, 0] gives 97 and 75. The standard parser, which runs first, reads the pulse of these bytes
     * from bytes 3–4 as 0 and returns null.
     */
    @SuppressLint("MissingPermission")
    private fun parseCompactVendorContinuousMeasurement(bytes: ByteArray, device: BluetoothDevice): BlePulseOximeterMeasurement? {
        if (bytes.size != 9) return null
        val flags = uint8(bytes, 0)
        if (flags !in setOf(0x00, 0x01)) return null
        val looksReserved = bytes[2].toInt() == 0 && bytes[3].toInt() == 0 && bytes[4].toInt() == 0 &&
            bytes[6].toInt() == 0 && bytes[7].toInt() == 0 && bytes[8].toInt() == 0
        if (!looksReserved) return null

        val spo2 = uint8(bytes, 1)
        val pulse = uint8(bytes, 5)
        if (spo2 !in VALID_SPO2_RANGE || pulse !in VALID_PULSE_RANGE) return null

        return BlePulseOximeterMeasurement(
            spo2 = spo2.toDouble(),
            pulseRate = pulse.toDouble(),
            pulseAmplitudeIndex = null,
            capturedAt = OffsetDateTime.now().toString(),
            model = device.name ?: "Пульсоксиметр",
            identifier = device.address ?: device.name,
        )
    }

    /**
     * Collects the in-range readings of one capture, each stamped with its arrival time, and
     * decides when enough time and data exist for a median result. startedAtMillis anchors the
     * elapsed time, the warm-up and the 30-second minimum.
     */
    internal class PulseOximeterCaptureAccumulator(
        private val startedAtMillis: Long,
    ) {
        private val readings = mutableListOf<BlePulseOximeterMeasurement>()

        val validReadingCount: Int
            get() = readings.size

        fun add(measurement: BlePulseOximeterMeasurement) {
            val spo2Ok = measurement.spo2.roundToInt() in VALID_SPO2_RANGE
            val pulseOk = measurement.pulseRate.roundToInt() in VALID_PULSE_RANGE
            if (spo2Ok && pulseOk) {
                // The stored copy is restamped with its arrival time, which stableReadings uses
                // for warm-up and window filtering. Out-of-range readings are dropped and are not
                // counted.
                readings += measurement.copy(capturedAtMillis = System.currentTimeMillis())
            }
        }

        fun elapsedSeconds(nowMillis: Long): Int {
            // Negative spans count as 0, and the result is floored; for example, 29 999 ms gives
            // 29.
            return (((nowMillis - startedAtMillis).coerceAtLeast(0L)) / 1_000L).toInt()
        }

        /**
         * Returns null until 30 s have passed since the start and at least 5 stable readings
         * exist. SpO₂ and pulse are medians rounded to whole numbers, PAI is an unrounded median
         * over the readings that have one, and the other fields are copied from the newest stable
         * reading. readingsCount reports all stored readings, not only the stable ones. For
         * example, SpO₂ values 96, 97, 98, 98 give (97 + 98) / 2 = 97.5, which roundToInt makes
         * 98.
         */
        fun buildFinalMeasurementOrNull(nowMillis: Long): BlePulseOximeterMeasurement? {
            if (nowMillis - startedAtMillis < MIN_CAPTURE_DURATION_MS) return null
            val stableReadings = stableReadings(nowMillis)
            if (stableReadings.size < MIN_VALID_OXIMETER_READINGS) return null

            val latest = stableReadings.last()
            val spo2 = median(stableReadings.map { it.spo2 }).roundToInt().toDouble()
            val pulseRate = median(stableReadings.map { it.pulseRate }).roundToInt().toDouble()
            val pai = stableReadings.mapNotNull { it.pulseAmplitudeIndex }.takeIf { it.isNotEmpty() }?.let { median(it) }

            return latest.copy(
                spo2 = spo2,
                pulseRate = pulseRate,
                pulseAmplitudeIndex = pai,
                capturedAt = OffsetDateTime.now().toString(),
                capturedAtMillis = nowMillis,
                readingsCount = readings.size,
                captureDurationSeconds = elapsedSeconds(nowMillis),
                aggregationMethod = "median_stable_window",
            )
        }

        /**
         * Prefers readings taken at least 5 s after the start and within the last 15 s. If fewer
         * than 5 qualify, it widens to all warmed-up readings, then to every reading. Example: one
         * packet per second from start+1 s to start+30 s, with now at start+30 s, gives 26
         * warmed-up readings, of which 16 (start+15 s to start+30 s) fall in the window and are
         * used.
         */
        private fun stableReadings(nowMillis: Long): List<BlePulseOximeterMeasurement> {
            val warmedUp = readings.filter { it.capturedAtMillis - startedAtMillis >= OXIMETER_WARMUP_MS }
            val recent = warmedUp.filter { nowMillis - it.capturedAtMillis <= OXIMETER_STABLE_WINDOW_MS }
            return when {
                recent.size >= MIN_VALID_OXIMETER_READINGS -> recent
                warmedUp.size >= MIN_VALID_OXIMETER_READINGS -> warmedUp
                else -> readings
            }
        }

        /**
         * Sorts a copy, and an even count averages the two middle values. An empty list would fail
         * on indexing, but callers pass at least 5 values, or a non-empty list for PAI.
         */
        private fun median(values: List<Double>): Double {
            val sorted = values.sorted()
            val mid = sorted.size / 2
            return if (sorted.size % 2 == 0) (sorted[mid - 1] + sorted[mid]) / 2.0 else sorted[mid]
        }
    }

    /**
     * Looks for a 0xFF byte followed by at least five more bytes and reads SpO₂ at offset +4 and
     * pulse at +5. The first such frame with both values in range wins; a marker with out-of-range
     * values is skipped and the search moves on by one byte. Example: [0x10, 0xFF, 0x01, 0x02,
     * 0x03, 0x62, 0x48] finds the marker at index 1 and gives 98 and 72.
     */
    @SuppressLint("MissingPermission")
    private fun parseJks50cLikeMeasurement(bytes: ByteArray, device: BluetoothDevice): BlePulseOximeterMeasurement? {
        if (bytes.isEmpty()) return null
        var i = 0
        while (i < bytes.size) {
            if (uint8(bytes, i) == 0xFF && bytes.size >= i + 6) {
                val spo2 = uint8(bytes, i + 4)
                val pulse = uint8(bytes, i + 5)
                if (spo2 in VALID_SPO2_RANGE && pulse in VALID_PULSE_RANGE) {
                    return BlePulseOximeterMeasurement(
                        spo2 = spo2.toDouble(),
                        pulseRate = pulse.toDouble(),
                        pulseAmplitudeIndex = null,
                        capturedAt = OffsetDateTime.now().toString(),
                        model = device.name ?: "JKS50C / HealthTree",
                        identifier = device.address ?: device.name,
                    )
                }
            }
            i += 1
        }
        return null
    }

    /**
     * Unlike the continuous parsers, this throws MeasurementNotReadyException instead of returning
     * null. After SpO₂ and pulse, flag 0x01 adds a 7-byte timestamp that replaces the current
     * time, flags 0x02 and 0x04 are skipped by 2 and 3 bytes, and flag 0x08 adds a PAI.
     */
    @SuppressLint("MissingPermission")
    private fun parseSpotCheckMeasurement(bytes: ByteArray, device: BluetoothDevice): BlePulseOximeterMeasurement {
        if (bytes.size < 5) throw MeasurementNotReadyException()
        var offset = 0
        val flags = uint8(bytes, offset).also { offset += 1 }
        val spo2 = parseSfloat(bytes, offset).also { offset += 2 }
        val pulseRate = parseSfloat(bytes, offset).also { offset += 2 }

        var capturedAt = OffsetDateTime.now().toString()
        if (flags and 0x01 != 0 && bytes.size >= offset + 7) {
            val year = uint16(bytes, offset)
            val month = uint8(bytes, offset + 2)
            val day = uint8(bytes, offset + 3)
            val hour = uint8(bytes, offset + 4)
            val minute = uint8(bytes, offset + 5)
            val second = uint8(bytes, offset + 6)
            offset += 7
            // Out-of-range clock fields are clamped, not rejected. The day is capped at the length
            // of its month so it forms a valid date, and the time is read in the system default zone.
            capturedAt = LocalDateTime.of(
                year.coerceAtLeast(2000),
                month.coerceIn(1, 12),
                day.coerceIn(1, YearMonth.of(year.coerceAtLeast(2000), month.coerceIn(1, 12)).lengthOfMonth()),
                hour.coerceIn(0, 23),
                minute.coerceIn(0, 59),
                second.coerceIn(0, 59),
            ).atZone(ZoneId.systemDefault()).toOffsetDateTime().toString()
        }
        if (flags and 0x02 != 0 && bytes.size >= offset + 2) {
            offset += 2
        }
        if (flags and 0x04 != 0 && bytes.size >= offset + 3) {
            offset += 3
        }

        var pulseAmplitudeIndex: Double? = null
        if (flags and 0x08 != 0 && bytes.size >= offset + 2) {
            val parsedPai = parseSfloat(bytes, offset)
            if (!parsedPai.isNaN() && parsedPai.isFinite() && parsedPai > 0.0) {
                pulseAmplitudeIndex = parsedPai
            }
        }

        // A special SFLOAT code that decodes to NaN, or a rounded value outside 50–100 % or 25–250
        // bpm, drops the packet as not ready.
        if (spo2.isNaN() || pulseRate.isNaN() || !spo2.isFinite() || !pulseRate.isFinite() ||
            spo2.roundToInt() !in VALID_SPO2_RANGE || pulseRate.roundToInt() !in VALID_PULSE_RANGE
        ) {
            throw MeasurementNotReadyException()
        }

        return BlePulseOximeterMeasurement(
            spo2 = spo2,
            pulseRate = pulseRate,
            pulseAmplitudeIndex = pulseAmplitudeIndex,
            capturedAt = capturedAt,
            model = device.name ?: "Пульсоксиметр",
            identifier = device.address ?: device.name,
        )
    }

    /**
     * Maps one measurement onto the screen's metric ids. The primary metric gets pulse when its
     * code is a pulse code, PAI when it is a PAI code, and SpO₂ otherwise. Each secondary kind is
     * added only when the primary is not already that kind, using the first secondary with a
     * matching code. Example: primary "spo2" with secondaries "heart_rate" and "perfusion_index"
     * gives SpO₂ at sortOrder 0, pulse at 2, and PAI at 3 if a PAI was read; sortOrder 1 is then
     * absent.
     */
    internal fun buildDraft(screen: MeasurementScreenDto, measurement: BlePulseOximeterMeasurement): CapturedMeasurementDraft {
        val values = mutableListOf<MeasurementCaptureValueRequest>()
        val primaryCode = screen.metric.primaryMetricCode.lowercase()
        val spo2Metric = if (primaryCode.isSpo2Code()) null else screen.metric.secondaryMetrics.firstOrNull { it.code.lowercase().isSpo2Code() }
        val pulseMetric = if (primaryCode.isPulseCode()) null else screen.metric.secondaryMetrics.firstOrNull { it.code.lowercase().isPulseCode() }
        val paiMetric = if (primaryCode.isPaiCode()) null else screen.metric.secondaryMetrics.firstOrNull { it.code.lowercase().isPaiCode() }
        val primaryValue = when {
            primaryCode.isPulseCode() -> measurement.pulseRate
            // For a PAI primary this value is null when no packet carried a PAI.
            primaryCode.isPaiCode() -> measurement.pulseAmplitudeIndex
            else -> measurement.spo2
        }
        val primaryUnit = when {
            primaryCode.isPulseCode() -> "уд/мин"
            else -> "%"
        }
        values += MeasurementCaptureValueRequest(
            metric = screen.metric.primaryMetricId,
            numericValue = primaryValue,
            unit = primaryUnit,
            measuredAt = measurement.capturedAt,
            sortOrder = 0,
        )
        if (spo2Metric != null) values += MeasurementCaptureValueRequest(metric = spo2Metric.id, numericValue = measurement.spo2, unit = "%", measuredAt = measurement.capturedAt, sortOrder = 1)
        if (pulseMetric != null) values += MeasurementCaptureValueRequest(metric = pulseMetric.id, numericValue = measurement.pulseRate, unit = "уд/мин", measuredAt = measurement.capturedAt, sortOrder = 2)
        if (paiMetric != null && measurement.pulseAmplitudeIndex != null) values += MeasurementCaptureValueRequest(metric = paiMetric.id, numericValue = measurement.pulseAmplitudeIndex, unit = "%", measuredAt = measurement.capturedAt, sortOrder = 3)

        return CapturedMeasurementDraft(
            capturedAt = measurement.capturedAt,
            values = values,
            deviceVendor = measurement.vendor,
            deviceModel = measurement.model,
            deviceIdentifier = measurement.identifier,
            firmwareVersion = measurement.firmwareVersion,
            parserVersion = "android-pulse-ox-2",
            parsingStatus = "parsed",
            mobileParsedPayload = buildMap {
                // Payload values are strings: SpO₂ and pulse rounded to integers, PAI formatted by
                // formatPulseOximeterNumber, and the aggregation method, reading count and
                // duration carried over from the measurement.
                put("spo2", measurement.spo2.roundToInt().toString())
                put("pulse_rate", measurement.pulseRate.roundToInt().toString())
                measurement.pulseAmplitudeIndex?.let { put("pulse_amplitude_index", formatPulseOximeterNumber(it)) }
                put("aggregation_method", measurement.aggregationMethod)
                put("readings_count", measurement.readingsCount.toString())
                put("capture_duration_seconds", measurement.captureDurationSeconds.toString())
            },
        )
    }

    /**
     * Decodes a little-endian 16-bit SFLOAT as a 4-bit signed exponent over a 12-bit signed
     * mantissa, giving mantissa × 10^exponent. The five reserved codes, and too few bytes, give
     * NaN. Example: bytes 0xD5 0xF3 give raw 0xF3D5, mantissa 0x3D5 = 981 and exponent 0xF = −1,
     * so 98.1 to floating-point precision.
     */
    private fun parseSfloat(bytes: ByteArray, offset: Int): Double {
        if (bytes.size < offset + 2) return Double.NaN
        val raw = uint16(bytes, offset)
        return when (raw) {
            0x07FE, 0x07FF, 0x0800, 0x0801, 0x0802 -> Double.NaN
            else -> {
                val mantissa0 = raw and 0x0FFF
                val exponent0 = (raw shr 12) and 0x000F
                val mantissa = if (mantissa0 >= 0x0800) mantissa0 - 0x1000 else mantissa0
                val exponent = if (exponent0 >= 0x0008) exponent0 - 0x0010 else exponent0
                mantissa * 10.0.pow(exponent.toDouble())
            }
        }
    }

    /**
     * Kotlin bytes are signed, so masking with 0xFF turns a byte holding 0xFF from −1 into 255.
     * uint16 is little-endian, with the low byte first.
     */
    private fun uint8(bytes: ByteArray, offset: Int): Int = bytes[offset].toInt() and 0xFF
    private fun uint16(bytes: ByteArray, offset: Int): Int = (bytes[offset].toInt() and 0xFF) or ((bytes[offset + 1].toInt() and 0xFF) shl 8)

    @SuppressLint("MissingPermission")
    private fun closeWithError(gatt: BluetoothGatt, failureDeferred: CompletableDeferred<Throwable>, message: String) {
        safelyCloseGatt(gatt)
        if (!failureDeferred.isCompleted) failureDeferred.complete(IllegalStateException(message))
    }

    @SuppressLint("MissingPermission")
    internal fun safelyCloseGatt(gatt: BluetoothGatt) {
        runCatching { gatt.disconnect() }
        runCatching { gatt.close() }
    }

    /**
     * Codes are matched exactly, so callers lowercase them first.
     */
    private fun String.isSpo2Code(): Boolean = this in setOf("spo2", "oxygen_saturation", "blood_oxygen", "oxygen_sat", "sao2", "sat_o2", "pulse_oximetry_spo2")
    private fun String.isPulseCode(): Boolean = this in setOf("pulse", "heart_rate", "hr", "pulse_rate")
    private fun String.isPaiCode(): Boolean = this in setOf("pai", "pulse_amplitude_index", "perfusion_index")

    /**
     * Whole values print without decimals and others with one decimal and a dot separator: 3.0
     * gives "3" and 0.83 gives "0.8".
     */
    private fun formatPulseOximeterNumber(value: Double): String {
        return if (value % 1.0 == 0.0) value.roundToInt().toString() else String.format(Locale.US, "%.1f", value)
    }

    companion object {
        private val PULSE_OXIMETER_SERVICE_UUID: UUID = UUID.fromString("00001822-0000-1000-8000-00805f9b34fb")
        private val JKS_SERVICE_UUID: UUID = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb")
        private val JKS_NOTIFY_UUID: UUID = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb")
        private val PLX_SPOT_CHECK_MEASUREMENT_UUID: UUID = UUID.fromString("00002a5e-0000-1000-8000-00805f9b34fb")
        private val PLX_CONTINUOUS_MEASUREMENT_UUID: UUID = UUID.fromString("00002a5f-0000-1000-8000-00805f9b34fb")
        private val CLIENT_CHARACTERISTIC_CONFIG_UUID: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
        /**
         * The ranges are inclusive, and the parsers and the accumulator test whole or rounded
         * values against them; for example, SpO₂ 49.6 rounds to 50 and passes.
         */
        private val VALID_SPO2_RANGE = 50..100
        private val VALID_PULSE_RANGE = 25..250
        private val ALT_UART_NOTIFY_UUIDS: Set<String> = setOf(
            "7274782e-6a69-7561-6e2e-504f56313100",
            "49535343-1e4d-4bd9-ba61-23c647249616",
        )
        /**
         * Used in the fourth search step of findPulseOximeterMeasurementCharacteristic; the
         * alternative UART strings are parsed into UUIDs here.
         */
        private val KNOWN_NOTIFY_UUIDS: Set<UUID> = setOf(
            JKS_NOTIFY_UUID,
            PLX_CONTINUOUS_MEASUREMENT_UUID,
            PLX_SPOT_CHECK_MEASUREMENT_UUID,
        ) + ALT_UART_NOTIFY_UUIDS.map(UUID::fromString)
        /**
         * Matched as substrings against a lowercased name, so a short hint such as "oxi" also
         * matches every name that the longer hints listed alongside match.
         */
        private val OXIMETER_NAME_HINTS: Set<String> = setOf("jks", "jks50", "healthtree", "spo2", "oxi", "oxy", "oxim", "oximeter", "pulse", "pulse ox", "jumper", "jpd", "md300", "choice", "uvs")
        /**
         * The capture needs 30 s counted from service discovery before any final value is built.
         */
        private const val MIN_CAPTURE_DURATION_SECONDS: Int = 30
        private const val MIN_CAPTURE_DURATION_MS: Long = MIN_CAPTURE_DURATION_SECONDS * 1_000L
        /**
         * Readings in the first 5 s after the start are kept out of the preferred set, the stable
         * window keeps readings no older than 15 s, and at least 5 readings are needed for a
         * result.
         */
        private const val OXIMETER_WARMUP_MS: Long = 5_000L
        private const val OXIMETER_STABLE_WINDOW_MS: Long = 15_000L
        private const val MIN_VALID_OXIMETER_READINGS: Int = 5
        /**
         * Both preparation timeouts are 45 s and end when the session is created at service
         * discovery, before the capture starts.
         */
        private const val SCAN_AND_CAPTURE_TIMEOUT_MS: Long = 45_000L
        private const val CONNECT_AND_CAPTURE_TIMEOUT_MS: Long = 45_000L
    }
}
