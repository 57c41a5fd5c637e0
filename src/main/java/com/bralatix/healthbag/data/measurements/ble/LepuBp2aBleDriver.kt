/*
 * Runs one blood-pressure capture against a BP2A-class tonometer over Bluetooth LE and turns the
 * device's final reading into a measurement draft. prepare tries the stored preferred device first
 * and scans only when there is none, or when that attempt fails and the stored name doesn't look
 * like a BP2A; scanAndPrepare then hands the found device to connectAndPrepare. Connection,
 * service discovery, notification subscription and command polling are driven by one
 * BluetoothGattCallback, whose handlers share closure state built in connectGattForPreparation:
 * atomic deferred references, a byte buffer and a write counter. Incoming bytes go through
 * handleNotify, which completes either the measurement or the failure deferred. The polling
 * coroutine turns a measurement into a PreparedMeasurementSession via buildDraft, and
 * connectAndPrepare returns whichever outcome arrives first.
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
import java.time.OffsetDateTime
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.selects.select
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Holds no per-session fields: every prepare call builds its own deferreds, buffers, dump and GATT
 * connection, so sessions share nothing through the instance beyond the injected store.
 */
class LepuBp2aBleDriver(
    private val preferredBleDeviceStore: PreferredBleDeviceStore,
) : MeasurementBleDriver {
    /**
     * Copied into every PreparedMeasurementSession this driver produces, so callers can tell which
     * driver made a draft.
     */
    override val driverId: String = "ble_lepu_bp2a"

    /**
     * Group and metric ids are ignored; the decision rests only on screen.isBloodPressureMetric().
     */
    override fun supports(
        groupId: Int,
        primaryMetricId: Int,
        screen: MeasurementScreenDto,
    ): Boolean = screen.isBloodPressureMetric()

    /**
     * Runs on the IO dispatcher and wraps every step in runCatching, so adapter errors, timeout
     * exceptions and connection failures all come back as Result.failure instead of being thrown
     * to the caller.
     */
    @SuppressLint("MissingPermission")
    override suspend fun prepare(
        context: Context,
        groupId: Int,
        primaryMetricId: Int,
        screen: MeasurementScreenDto,
        onStatus: (MeasurementConnectionStatus) -> Unit,
    ): Result<PreparedMeasurementSession> = withContext(Dispatchers.IO) {
        runCatching {
            // Null means no remembered device, which sends the flow straight to a scan.
            val preferredDevice =
                preferredBleDeviceStore.currentBloodPressureDevice()
            val bluetoothManager =
                context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
            // error() throws an IllegalStateException whose message becomes the Result failure
            // message shown to the user.
            val adapter = bluetoothManager.adapter
                ?: error("Bluetooth адаптер недоступен на этом устройстве.")
            if (!adapter.isEnabled) {
                error("Bluetooth выключен. Включи Bluetooth и повтори измерение.")
            }

            if (preferredDevice != null) {
                // The first attempt is isolated so its error can be inspected before deciding
                // between giving up and scanning.
                val preferredOutcome = runCatching {
                    connectAndPrepare(
                        context = context,
                        device = adapter.getRemoteDevice(preferredDevice.address),
                        fallbackName = preferredDevice.name,
                        screen = screen,
                        onStatus = onStatus,
                    )
                }

                // A stored name such as "BP2A 1234" matches a name hint, so the error becomes
                // terminal and no scan follows; a null or unrelated stored name falls through to a
                // scan limited to the stored address, so a different tonometer nearby is never
                // picked up.
                preferredOutcome.getOrElse { preferredError ->
                    if (looksLikeBp2aName(preferredDevice.name)) {
                        throw asTerminalBp2aFailure(preferredError)
                    }
                    scanAndPrepare(
                        context = context,
                        adapter = adapter,
                        screen = screen,
                        preferredAddress = preferredDevice.address,
                        onStatus = onStatus,
                    )
                }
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

    /**
     * Scans with no filter and takes the first advertisement that passes isPotentialBp2a and, when
     * preferredAddress is set, has exactly that address. Scan failures and the 45 s scan timeout
     * propagate unwrapped; only errors from the connection stage after a device was found are
     * turned into a terminal failure.
     */
    @SuppressLint("MissingPermission")
    private suspend fun scanAndPrepare(
        context: Context,
        adapter: BluetoothAdapter,
        screen: MeasurementScreenDto,
        preferredAddress: String?,
        onStatus: (MeasurementConnectionStatus) -> Unit,
    ): PreparedMeasurementSession {
        val scanner = adapter.bluetoothLeScanner
            ?: error("BLE scanner недоступен.")
        // Scan callbacks arrive on a binder thread; these two deferreds hand the first hit or the
        // scan error to the suspended coroutine. complete() on an already completed deferred does
        // nothing, so every result after the first is dropped.
        val resultDeferred = CompletableDeferred<Pair<BluetoothDevice, String?>>()
        val errorDeferred = CompletableDeferred<Throwable>()
        val callback = object : ScanCallback() {
            override fun onScanResult(callbackType: Int, result: ScanResult) {
                if (!isPotentialBp2a(result)) {
                    return
                }
                val address = result.device.address
                // With a preferred address, every other matching device is ignored for the whole
                // scan.
                if (preferredAddress != null && address != preferredAddress) {
                    return
                }
                onStatus(
                    MeasurementConnectionStatus(
                        step = MeasurementConnectionStep.SEARCHING,
                        title = "Тонометр найден",
                        detail = result.scanRecord?.deviceName
                            ?: result.device.name
                            ?: "BP2A",
                    ),
                )
                // The second element is the advertised name, used later as fallbackName when
                // BluetoothDevice.name is null.
                resultDeferred.complete(result.device to result.scanRecord?.deviceName)
            }

            override fun onScanFailed(errorCode: Int) {
                errorDeferred.complete(
                    IllegalStateException("BLE scan не запустился. Код ошибки: $errorCode"),
                )
            }
        }

        onStatus(
            MeasurementConnectionStatus(
                step = MeasurementConnectionStep.SEARCHING,
                title = "Поиск устройства",
                detail = "Ищем BP2A. Если устройство не видно, включи на тонометре режим Bluetooth: быстро нажми две кнопки вместе.",
            ),
        )
        // Low-latency mode with a report delay of 0 delivers each result immediately instead of in
        // batches.
        val settings = ScanSettings.Builder()
            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
            .setReportDelay(0)
            .build()
        // The null filter list lets every advertisement reach onScanResult, where the BP2A check
        // and address check happen.
        scanner.startScan(null, settings, callback)

        // The finally stops the scan on success, scan error and timeout alike; without it the scan
        // would keep running after this method leaves.
        val found = try {
            // On timeout withTimeout throws TimeoutCancellationException, which prepare's
            // runCatching turns into a failed Result.
            withTimeout(SCAN_AND_CAPTURE_TIMEOUT_MS) {
                select<Pair<BluetoothDevice, String?>> {
                    resultDeferred.onAwait { result -> result }
                    errorDeferred.onAwait { throwable -> throw throwable }
                }
            }
        } finally {
            scanner.stopScan(callback)
        }
        // Any error from connecting to the found device is final: no second scan is tried.
        return runCatching {
            connectAndPrepare(
                context = context,
                device = found.first,
                fallbackName = found.second,
                screen = screen,
                onStatus = onStatus,
            )
        }.getOrElse { error ->
            throw asTerminalBp2aFailure(error)
        }
    }

    /**
     * Starts the GATT connection and suspends until the callbacks produce either a session or a
     * failure.
     */
    private suspend fun connectAndPrepare(
        context: Context,
        device: BluetoothDevice,
        fallbackName: String?,
        screen: MeasurementScreenDto,
        onStatus: (MeasurementConnectionStatus) -> Unit,
    ): PreparedMeasurementSession {
        // sessionData is completed only by the polling coroutine in startRealtimeCapture; failure
        // can be completed by any callback or helper, and the first completion wins.
        val sessionData = CompletableDeferred<PreparedMeasurementSession>()
        val failure = CompletableDeferred<Throwable>()
        // Collects events, raw notifications, frames and writes for this one session; in the shown
        // code it is written to a file only when the device reports an error or an implausible
        // result.
        val dump = BleSessionDump("LepuBp2aBleDriver")
        dump.event(
            "connectAndPrepare address=${device.address} name=${device.name ?: fallbackName} " +
                "bond=${bondStateLabel(device.bondState)}",
        )
        onStatus(
            MeasurementConnectionStatus(
                step = MeasurementConnectionStep.CONNECTING,
                title = "Подключение к BP2A",
                detail = "Устанавливаем BLE-соединение с тонометром",
            ),
        )

        // connectGatt returns at once; everything from link-up to the final result happens later
        // inside the callbacks.
        val gatt = connectGattForPreparation(
            context = context,
            device = device,
            fallbackName = fallbackName,
            screen = screen,
            sessionData = sessionData,
            failure = failure,
            onStatus = onStatus,
            dump = dump,
        )
        // Whichever of the two deferreds completes first decides the outcome. The 90 s limit
        // covers connection, service discovery, notification setup and capture. On timeout or
        // cancellation the failure ends the polling and the connection is closed.
        return try {
            withTimeout(CONNECT_AND_CAPTURE_TIMEOUT_MS) {
                select<PreparedMeasurementSession> {
                    sessionData.onAwait { session -> session }
                    failure.onAwait { throwable -> throw throwable }
                }
            }
        } finally {
            // Checking sessionData rather than failure means a session that already failed gets
            // its GATT closed a second time here; safelyCloseGatt tolerates repeat calls.
            if (!sessionData.isCompleted) closeWithFailure(gatt, failure, "Измерение BP2A прервано.")
        }
    }

    /**
     * Builds the per-session GATT callback and opens the link. The locals below, captured by the
     * callback object, are the session's shared state between binder-thread callbacks and the
     * polling coroutine. The callbacks run in order: connected, services discovered and checked,
     * notifications subscribed, capture started.
     */
    @SuppressLint("MissingPermission")
    private fun connectGattForPreparation(
        context: Context,
        device: BluetoothDevice,
        fallbackName: String?,
        screen: MeasurementScreenDto,
        sessionData: CompletableDeferred<PreparedMeasurementSession>,
        failure: CompletableDeferred<Throwable>,
        onStatus: (MeasurementConnectionStatus) -> Unit,
        dump: BleSessionDump,
    ): BluetoothGatt {
        // These references start null and are filled in onServicesDiscovered and
        // startRealtimeCapture; notifications that arrive earlier pass null to handleNotify, so a
        // result in them cannot complete anything.
        val measurementDeferred = AtomicReference<CompletableDeferred<LepuBp2aMeasurement>?>()
        val captureFailureDeferred = AtomicReference<CompletableDeferred<Throwable>?>()
        val notifyReadyDeferred = AtomicReference<CompletableDeferred<Unit>?>()
        // Keeps polling from being started twice if onServicesDiscovered fires again on the same
        // connection.
        val realtimePollingStarted = AtomicBoolean(false)
        // Per-session sequence counter passed to every writeLepuCommand call.
        val writeCounter = AtomicInteger(0)
        // Holds bytes left over between notifications for LepuBleProtocol.appendAndExtractFrames;
        // only the notify handlers touch it.
        val notifyBuffer = mutableListOf<Byte>()
        // Both characteristics are assigned in onServicesDiscovered and stay null until then.
        var writeCharacteristic: BluetoothGattCharacteristic? = null
        var notifyCharacteristic: BluetoothGattCharacteristic? = null

        val callback = object : BluetoothGattCallback() {
            // The raw status and state codes go into the status line and dump so connection
            // problems can be diagnosed.
            override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
                onStatus(
                    MeasurementConnectionStatus(
                        step = MeasurementConnectionStep.CONNECTING,
                        title = "BLE-соединение",
                        detail = "status=$status state=$newState",
                    ),
                )
                dump.event("connectionStateChange status=$status state=$newState")
                // Other states, such as connecting or disconnecting, only produce the status
                // update and dump line above.
                when (newState) {
                    BluetoothProfile.STATE_CONNECTED -> {
                        onStatus(
                            MeasurementConnectionStatus(
                                step = MeasurementConnectionStep.CONNECTING,
                                title = "Bluetooth-линк активен",
                                detail = "Читаем список GATT-сервисов",
                            ),
                        )
                        dump.event("discoverServices requested")
                        // The status argument is not checked here: reaching the connected state
                        // alone triggers discovery, whose result comes to onServicesDiscovered.
                        gatt.discoverServices()
                    }

                    BluetoothProfile.STATE_DISCONNECTED -> {
                        // A disconnect after a completed session is expected; before that it
                        // becomes the session failure.
                        if (!sessionData.isCompleted) {
                            failure.complete(
                                IllegalStateException("BP2A отключился до завершения измерения."),
                            )
                        }
                        safelyCloseGatt(gatt)
                    }
                }
            }

            override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
                // Service UUIDs joined with commas, or "<empty>" when the list is empty, for the
                // status line and dump.
                val services = gatt.services.joinToString(
                    separator = ", ",
                ) { service -> service.uuid.toString() }.ifBlank {
                    "<empty>"
                }
                onStatus(
                    MeasurementConnectionStatus(
                        step = MeasurementConnectionStep.CONNECTING,
                        title = "Проверка сервисов",
                        detail = "services: $services",
                    ),
                )
                dump.event("servicesDiscovered status=$status count=${gatt.services.size} [$services]")
                // Each check below completes failure, closes the link and returns, so later setup
                // steps never run on a partly usable connection.
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    failure.complete(IllegalStateException("Не удалось прочитать сервисы BP2A. GATT status=$status"))
                    safelyCloseGatt(gatt)
                    return
                }
                val service = gatt.getService(LepuBleProtocol.SERVICE_UUID)
                if (service == null) {
                    failure.complete(IllegalStateException("Сервис ${LepuBleProtocol.SERVICE_UUID} не найден."))
                    safelyCloseGatt(gatt)
                    return
                }
                onStatus(
                    MeasurementConnectionStatus(
                        step = MeasurementConnectionStep.CONNECTING,
                        title = "Подключение к BP2A",
                        detail = "Подключаем канал команд Lepu",
                    ),
                )
                dump.event("service found ${service.uuid}")
                // Both characteristics come from the Lepu service found above.
                writeCharacteristic = service.getCharacteristic(LepuBleProtocol.WRITE_UUID)
                notifyCharacteristic = service.getCharacteristic(LepuBleProtocol.NOTIFY_UUID)
                val writeChar = writeCharacteristic
                if (writeChar == null) {
                    failure.complete(IllegalStateException("Write-characteristic Lepu не найден."))
                    safelyCloseGatt(gatt)
                    return
                }
                val notifyChar = notifyCharacteristic
                if (notifyChar == null) {
                    failure.complete(IllegalStateException("Notify-characteristic Lepu не найден."))
                    safelyCloseGatt(gatt)
                    return
                }
                // The deferred is stored before the descriptor write is issued, so
                // onDescriptorWrite, which can arrive on another thread right away, always finds
                // it.
                val notifyReady = CompletableDeferred<Unit>()
                notifyReadyDeferred.set(notifyReady)
                // Subscription is requested first; the capture coroutine then waits for
                // notifyReady, so the start command is never sent before the device's replies can
                // be received. If the subscription already failed, that wait runs out after 5 s
                // and the coroutine just closes the link again.
                enableLepuNotifications(gatt, notifyChar, failure)
                startRealtimeCapture(gatt, writeChar, notifyReady)
            }

            override fun onDescriptorWrite(
                gatt: BluetoothGatt,
                descriptor: BluetoothGattDescriptor,
                status: Int,
            ) {
                // In the shown code the only descriptor written on this connection is the CCCD
                // from enableLepuNotifications.
                dump.event("descriptorWrite status=$status descriptor=${descriptor.uuid}")
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    failure.complete(IllegalStateException("Не удалось включить notify BP2A. GATT status=$status"))
                    safelyCloseGatt(gatt)
                    return
                }
                // Completing notifyReady releases the capture coroutine waiting in
                // startRealtimeCapture.
                notifyReadyDeferred.get()?.complete(Unit)
            }

            // The framework delivers notification data through this overload or the deprecated one
            // below, depending on platform version; both feed onLepuNotify.
            override fun onCharacteristicChanged(
                gatt: BluetoothGatt,
                characteristic: BluetoothGattCharacteristic,
                value: ByteArray,
            ) {
                onLepuNotify(gatt, characteristic, value)
            }

            // Reads the characteristic's current value; a null value is ignored.
            @Deprecated("Deprecated in Java")
            @Suppress("DEPRECATION")
            override fun onCharacteristicChanged(
                gatt: BluetoothGatt,
                characteristic: BluetoothGattCharacteristic,
            ) {
                val value = characteristic.value ?: return
                onLepuNotify(gatt, characteristic, value)
            }

            private fun onLepuNotify(
                gatt: BluetoothGatt,
                characteristic: BluetoothGattCharacteristic,
                value: ByteArray,
            ) {
                // Data from any other characteristic is discarded.
                if (characteristic.uuid == LepuBleProtocol.NOTIFY_UUID) {
                    handleNotify(
                        gatt = gatt,
                        device = device,
                        fallbackName = fallbackName,
                        raw = value,
                        measurementDeferred = measurementDeferred.get(),
                        captureFailureDeferred = captureFailureDeferred.get(),
                        onStatus = onStatus,
                        notifyBuffer = notifyBuffer,
                        dump = dump,
                        context = context,
                    )
                }
            }

            // Starts the measurement once notify is confirmed and polls realtime data until a result arrives.
            private fun startRealtimeCapture(
                gatt: BluetoothGatt,
                target: BluetoothGattCharacteristic,
                notifyReady: CompletableDeferred<Unit>,
            ) {
                // Only the first call per connection starts capture; later calls return at once.
                if (!realtimePollingStarted.compareAndSet(false, true)) {
                    return
                }
                // A fresh measurement deferred is published for handleNotify.
                // captureFailureDeferred points at the same failure that connectAndPrepare waits
                // on, so a device error reported in a frame fails the caller directly.
                val measurement = CompletableDeferred<LepuBp2aMeasurement>()
                measurementDeferred.set(measurement)
                captureFailureDeferred.set(failure)
                // The coroutine runs in its own scope, not as a child of prepare's coroutine; it
                // stops through its own checks of measurement and failure, or when its poll count
                // runs out.
                CoroutineScope(Dispatchers.IO).launch {
                    // A null result means onDescriptorWrite did not confirm the subscription
                    // within 5 s.
                    if (withTimeoutOrNull(NOTIFY_ENABLE_TIMEOUT_MS) { notifyReady.await() } == null) {
                        closeWithFailure(gatt, failure, "Не удалось включить notify BP2A.")
                        return@launch
                    }
                    // failure may have been set while waiting, for example by a disconnect or a
                    // failed descriptor write.
                    if (failure.isCompleted) {
                        return@launch
                    }
                    onStatus(
                        MeasurementConnectionStatus(
                            step = MeasurementConnectionStep.CONNECTING,
                            title = "Запуск измерения",
                            detail = "Отправляем команду запуска BP2A и включаем polling realtime-data каждые 500 мс",
                        ),
                    )
                    dump.event("write controlDevice start")
                    // The result is false only when Android did not accept the write request.
                    val started = writeLepuCommand(
                        gatt,
                        target,
                        writeCounter,
                        LepuBleProtocol.COMMAND_CONTROL_MEASUREMENT,
                        LepuBleProtocol.BP2A_START_PAYLOAD,
                        dump,
                    )
                    if (!started) {
                        closeWithFailure(gatt, failure, "Не удалось отправить команду запуска BP2A.")
                        return@launch
                    }
                    // 30_000 / 500 = 60 polls, about 30 s after the start command, well inside the
                    // 90 s limit in connectAndPrepare.
                    val maxRequests = 30_000L / REALTIME_POLL_INTERVAL_MS
                    var request = 0
                    while (!measurement.isCompleted && !failure.isCompleted && request < maxRequests) {
                        // Sleeping first puts the first poll 500 ms after the start command.
                        delay(REALTIME_POLL_INTERVAL_MS)
                        // Rechecks after the sleep, so no poll is sent once a result or failure
                        // arrived during the delay.
                        if (measurement.isCompleted || failure.isCompleted) {
                            break
                        }
                        request++
                        dump.event("write getData realtime #$request")
                        // The return value is ignored: a poll write that fails is only logged in
                        // the dump, and the next tick tries again.
                        writeLepuCommand(
                            gatt,
                            target,
                            writeCounter,
                            LepuBleProtocol.COMMAND_BP2A_RT_DATA,
                            dump = dump,
                        )
                    }

                    // The only place sessionData is completed; the captured values become the
                    // draft for this screen.
                    if (measurement.isCompleted) {
                        val captured = measurement.await()
                        sessionData.complete(
                            PreparedMeasurementSession(
                                driverId = driverId,
                                draft = buildDraft(screen, captured),
                            ),
                        )
                    } else if (!failure.isCompleted) {
                        // A null dumpPath makes the message end with the last dump events instead
                        // of a file path.
                        closeWithFailure(gatt, failure, buildNoRealtimeTimeoutMessage(dump, null))
                    }
                }
            }
        }

        // autoConnect false makes a direct connection attempt, and TRANSPORT_LE forces LE on
        // dual-mode devices. The !! turns a null return from connectGatt into a
        // NullPointerException thrown to connectAndPrepare's caller.
        return device.connectGatt(context, false, callback, BluetoothDevice.TRANSPORT_LE)!!
    }

    /**
     * Called once per notification. The raw bytes are appended to the session buffer, every frame
     * the protocol parser can complete is taken out, and each frame is handled in turn.
     * return@forEach moves on to the next frame of the same notification rather than leaving the
     * method, so frames after a final result in the same batch are still processed.
     */
    internal fun handleNotify(
        gatt: BluetoothGatt,
        device: BluetoothDevice,
        fallbackName: String?,
        raw: ByteArray,
        measurementDeferred: CompletableDeferred<LepuBp2aMeasurement>?,
        captureFailureDeferred: CompletableDeferred<Throwable>?,
        onStatus: (MeasurementConnectionStatus) -> Unit,
        notifyBuffer: MutableList<Byte>,
        dump: BleSessionDump,
        context: Context,
    ) {
        dump.notify(raw)
        val frames = LepuBleProtocol.appendAndExtractFrames(notifyBuffer, raw)
        frames.forEach { frame ->
            dump.frame(frame)
            // A frame with a bad CRC is dropped without raising a failure; the status just shows
            // the notification count, and polling keeps asking for fresh data.
            if (!frame.crcOk) {
                onStatus(
                    MeasurementConnectionStatus(
                        step = MeasurementConnectionStep.CONNECTING,
                        title = "Измерение",
                        detail = "Ждём следующий BLE-пакет от тонометра.",
                        liveValues = listOf(
                            MeasurementLiveValue("Пакетов", dump.notifyCount.toString()),
                        ),
                    ),
                )
                return@forEach
            }

            when (frame.commandId) {
                // 0x08 is the realtime-data frame.
                8 -> {
                    // A realtime frame that LepuBleProtocol.decodeBp2aRealtime cannot decode is
                    // skipped.
                    val realtime = LepuBleProtocol.decodeBp2aRealtime(frame.payload) ?: return@forEach
                    // An in-progress snapshot updates the live view: pressure 135 with pulse 72
                    // gives "Давление: 135 мм рт. ст., пульс: 72", and the battery value is added
                    // to the live values every time.
                    realtime.inProgress?.let { snapshot ->
                        val statusTitle = "Измерение"
                        buildString {
                            append("Давление: ")
                            append(snapshot.pressure)
                            append(" мм рт. ст.")
                            snapshot.pulseRate?.let { append(", пульс: $it") }
                        }.also { details ->
                            val liveValues = buildList {
                                add(
                                    MeasurementLiveValue(
                                        label = "Давление",
                                        value = snapshot.pressure.toString(),
                                        unit = "мм рт. ст.",
                                    ),
                                )
                                snapshot.pulseRate?.let { pulse ->
                                    add(
                                        MeasurementLiveValue(
                                            label = "Пульс",
                                            value = pulse.toString(),
                                            unit = "уд/мин",
                                        ),
                                    )
                                }
                                add(
                                    MeasurementLiveValue(
                                        label = "Батарея",
                                        value = realtime.status.batteryPercent.toString(),
                                        unit = "%",
                                    ),
                                )
                            }
                            onStatus(
                                MeasurementConnectionStatus(
                                    step = MeasurementConnectionStep.CONNECTING,
                                    title = statusTitle,
                                    detail = details,
                                    liveValues = liveValues,
                                ),
                            )
                        }
                    }

                    // A frame can carry both a snapshot and a result; without a result, handling
                    // ends after the live update.
                    val finalResult = realtime.result ?: return@forEach
                    // A nonzero code is a device-reported error: the dump is saved, the message
                    // cites the code and the dump path, and the session fails.
                    if (finalResult.resultCode != 0) {
                        val errorDumpPath = dump.persist(context, "bp2a-error")
                        val message = bp2aErrorMessage(
                            resultCode = finalResult.resultCode,
                            dumpPath = errorDumpPath,
                            dump = dump,
                        )
                        onStatus(
                            MeasurementConnectionStatus(
                                step = MeasurementConnectionStep.ERROR,
                                title = "Тонометр сообщил ошибку",
                                detail = message,
                                liveValues = listOf(
                                    MeasurementLiveValue("Код", finalResult.resultCode.toString()),
                                    MeasurementLiveValue("Давление", "${finalResult.systolic}/${finalResult.diastolic}", "мм"),
                                ),
                            ),
                        )
                        // The deferred is null while capture has not started, and then the failure
                        // is not reported from here.
                        if (captureFailureDeferred != null && !captureFailureDeferred.isCompleted) {
                            captureFailureDeferred.complete(IllegalStateException(message))
                        }
                        safelyCloseGatt(gatt)
                        return@forEach
                    }
                    // For example 120/80 with mean 93 and pulse 70 passes; 0/0 fails, and so does
                    // systolic 300.
                    if (!hasPlausibleValues(finalResult)) {
                        val errorDumpPath = dump.persist(context, "bp2a-invalid-result")
                        val message = buildString {
                            append("Тонометр прислал результат, но значения выглядят некорректно: ")
                            append("${finalResult.systolic}/${finalResult.diastolic}, пульс ${finalResult.pulseRate}. ")
                            append("Проверь манжету, повтори измерение и, если ошибка повторится, пришли BLE-дамп.")
                            appendDumpSuffix(this, errorDumpPath, dump)
                        }
                        onStatus(
                            MeasurementConnectionStatus(
                                step = MeasurementConnectionStep.ERROR,
                                title = "Некорректный результат BP2A",
                                detail = message,
                            ),
                        )
                        if (captureFailureDeferred != null && !captureFailureDeferred.isCompleted) {
                            captureFailureDeferred.complete(IllegalStateException(message))
                        }
                        safelyCloseGatt(gatt)
                        return@forEach
                    }
                    onStatus(
                        MeasurementConnectionStatus(
                            step = MeasurementConnectionStep.CONNECTING,
                            title = "Измерение",
                            detail = "Давление ${finalResult.systolic}/${finalResult.diastolic}, пульс ${finalResult.pulseRate}",
                            liveValues = listOf(
                                MeasurementLiveValue("Сист.", finalResult.systolic.toString(), "мм"),
                                MeasurementLiveValue("Диаст.", finalResult.diastolic.toString(), "мм"),
                                MeasurementLiveValue("Пульс", finalResult.pulseRate.toString(), "уд/мин"),
                            ),
                        ),
                    )
                    // When the result arrives before startRealtimeCapture published its deferred,
                    // the values are not stored, though the link is still closed below.
                    if (measurementDeferred != null && !measurementDeferred.isCompleted) {
                        measurementDeferred.complete(
                            LepuBp2aMeasurement(
                                systolic = finalResult.systolic.toDouble(),
                                diastolic = finalResult.diastolic.toDouble(),
                                meanArterialPressure = finalResult.meanArterialPressure.toDouble(),
                                pulseRate = finalResult.pulseRate.toDouble(),
                                capturedAt = OffsetDateTime.now().toString(),
                                vendor = "Lepu/Viatom",
                                model = device.name ?: fallbackName ?: "BP2A",
                                identifier = device.address ?: fallbackName,
                                firmwareVersion = null,
                                batteryPercent = realtime.status.batteryPercent,
                                resultCode = finalResult.resultCode,
                                rawFrameHex = frame.rawHex,
                            ),
                        )
                    }
                    // The link is closed as soon as the values are stored; the polling coroutine
                    // turns them into the session after its current delay.
                    safelyCloseGatt(gatt)
                }

                else -> {
                    // Frames with any other command id only prove the device is answering; the id
                    // is shown in hex, so command 10 appears as "0xa".
                    onStatus(
                        MeasurementConnectionStatus(
                            step = MeasurementConnectionStep.CONNECTING,
                            title = "Измерение",
                            detail = "BP2A отвечает, ждём realtime-кадр измерения.",
                            liveValues = listOf(
                                MeasurementLiveValue("Команда", "0x${frame.commandId.toString(16)}"),
                                MeasurementLiveValue("Пакетов", dump.notifyCount.toString()),
                            ),
                        ),
                    )
                }
            }
        }
    }

    /**
     * All ranges are inclusive; any one value outside its range rejects the whole result.
     */
    private fun hasPlausibleValues(result: Bp2aResult): Boolean {
        return result.systolic in 40..280 &&
            result.diastolic in 30..200 &&
            result.meanArterialPressure in 30..220 &&
            result.pulseRate in 20..260
    }

    /**
     * Two steps make the device send data: setCharacteristicNotification enables local delivery,
     * and the CCCD write tells the peripheral to start sending. Each failure ends the session
     * through closeWithFailure; a successful write is confirmed later in onDescriptorWrite.
     */
    @SuppressLint("MissingPermission")
    @Suppress("DEPRECATION")
    internal fun enableLepuNotifications(
        gatt: BluetoothGatt,
        characteristic: BluetoothGattCharacteristic,
        failure: CompletableDeferred<Throwable>,
    ) {
        val notificationEnabled = gatt.setCharacteristicNotification(characteristic, true)
        if (!notificationEnabled) {
            closeWithFailure(gatt, failure, "Не удалось включить уведомления BP2A.")
            return
        }

        val descriptor = characteristic.getDescriptor(LepuBleProtocol.CLIENT_CHARACTERISTIC_CONFIG_UUID)
        if (descriptor == null) {
            closeWithFailure(gatt, failure, "CCCD descriptor не найден у BP2A.")
            return
        }

        // Indications are chosen whenever the characteristic supports them, otherwise plain
        // notifications.
        val value = if ((characteristic.properties and BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0) {
            BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
        } else {
            BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
        }

        // The value is set on the descriptor object first and writeDescriptor sends it; a false
        // return means the write was never started.
        descriptor.value = value
        if (!gatt.writeDescriptor(descriptor)) {
            closeWithFailure(gatt, failure, "Не удалось подписаться на BP2A notify.")
        }
    }

    /**
     * Takes the current sequence number, advances the counter modulo 256, builds the frame with
     * LepuBleProtocol.buildFrame and queues the write. With the counter at 255, the frame carries
     * 255 and the counter becomes 0. The result only says whether Android accepted the request,
     * not whether the device received it.
     */
    @SuppressLint("MissingPermission")
    @Suppress("DEPRECATION")
    internal fun writeLepuCommand(
        gatt: BluetoothGatt,
        characteristic: BluetoothGattCharacteristic,
        counter: AtomicInteger,
        commandId: Int,
        payload: ByteArray = byteArrayOf(),
        dump: BleSessionDump,
    ): Boolean {
        val count = counter.get() and 0xFF
        counter.set((count + 1) and 0xFF)
        val frame = LepuBleProtocol.buildFrame(commandId, payload, count)
        // Write-without-response is used whenever the characteristic advertises it.
        characteristic.writeType =
            if ((characteristic.properties and BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0) {
                BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
            } else {
                BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
            }
        // The frame is stored on the shared characteristic object and sent by the next call, so
        // these two steps must stay together.
        characteristic.value = frame
        dump.write(commandId, frame)
        val success = gatt.writeCharacteristic(characteristic)
        if (!success) {
            dump.event("write failed cmd=0x${commandId.toString(16)}")
        }
        return success
    }

    /**
     * The primary metric always comes first with sortOrder 0; a primary code that matches none of
     * the checks falls back to systolic. Secondary metrics are appended only when their code maps
     * to a known value.
     */
    internal fun buildDraft(
        screen: MeasurementScreenDto,
        measurement: LepuBp2aMeasurement,
    ): CapturedMeasurementDraft {
        val values = buildList {
            val primaryCode = screen.metric.primaryMetricCode.normalizedMetricCode()
            val primaryValue = when {
                primaryCode.isDiastolicMetricCode() -> measurement.diastolic
                primaryCode.isMeanPressureMetricCode() -> measurement.meanArterialPressure
                primaryCode.isPulseMetricCode() -> measurement.pulseRate
                else -> measurement.systolic
            }
            add(
                MeasurementCaptureValueRequest(
                    metric = screen.metric.primaryMetricId,
                    numericValue = primaryValue,
                    unit = if (primaryCode.isPulseMetricCode()) "уд/мин" else "мм рт. ст.",
                    measuredAt = measurement.capturedAt,
                    sortOrder = 0,
                ),
            )
            screen.metric.secondaryMetrics.forEach { metric ->
                val code = metric.code.normalizedMetricCode()
                // A secondary metric with the same normalized code as the primary is skipped, so
                // no value appears twice.
                if (code == primaryCode) {
                    return@forEach
                }
                // Secondary codes that match none of these checks give null and are left out of
                // the draft.
                val value = when {
                    code.isSystolicMetricCode() -> measurement.systolic
                    code.isDiastolicMetricCode() -> measurement.diastolic
                    code.isMeanPressureMetricCode() -> measurement.meanArterialPressure
                    code.isPulseMetricCode() -> measurement.pulseRate
                    else -> null
                }
                if (value != null) {
                    add(
                        MeasurementCaptureValueRequest(
                            metric = metric.id,
                            numericValue = value,
                            unit = if (code.isPulseMetricCode()) "уд/мин" else "мм рт. ст.",
                            measuredAt = measurement.capturedAt,
                            sortOrder = size,
                        ),
                    )
                }
            }
        }

        // rawPayload keeps the hex of the final realtime frame, whose command is the 0x08 frame
        // handled in handleNotify; mobileParsedPayload holds Double.toString values such as
        // "120.0".
        return CapturedMeasurementDraft(
            capturedAt = measurement.capturedAt,
            values = values,
            deviceVendor = measurement.vendor,
            deviceModel = measurement.model,
            deviceIdentifier = measurement.identifier,
            firmwareVersion = measurement.firmwareVersion,
            parserVersion = PARSER_VERSION,
            parsingStatus = "parsed",
            rawPayload = mapOf(
                "protocol" to "lepu",
                "command" to "08",
                "frame" to measurement.rawFrameHex,
            ),
            mobileParsedPayload = mapOf(
                "systolic" to measurement.systolic.toString(),
                "diastolic" to measurement.diastolic.toString(),
                "mean" to measurement.meanArterialPressure.toString(),
                "pulse_rate" to measurement.pulseRate.toString(),
                "battery_percent" to measurement.batteryPercent.toString(),
                "result_code" to measurement.resultCode.toString(),
            ),
        )
    }

    /**
     * A scan result counts when its advertisement lists the Lepu service UUID; otherwise the
     * system name and advertised name are joined, lowercased and checked against the name hints.
     * For example, a null system name and advertised "BP2A" give " bp2a", which matches.
     */
    internal fun isPotentialBp2a(result: ScanResult): Boolean {
        val hasLepuService = result.scanRecord?.serviceUuids?.any { uuid ->
            uuid.uuid == LepuBleProtocol.SERVICE_UUID
        } == true
        if (hasLepuService) {
            return true
        }
        val name = buildString {
            append(result.device?.name.orEmpty())
            append(' ')
            append(result.scanRecord?.deviceName.orEmpty())
        }.lowercase()
        return BP2A_NAME_HINTS.any { hint -> name.contains(hint) }
    }

    /**
     * Only the first failure message is kept; a later call still closes the link.
     */
    internal fun closeWithFailure(
        gatt: BluetoothGatt,
        failure: CompletableDeferred<Throwable>,
        message: String,
    ) {
        if (!failure.isCompleted) {
            failure.complete(IllegalStateException(message))
        }
        safelyCloseGatt(gatt)
    }

    /**
     * disconnect and close each sit in their own runCatching, so an exception from disconnect
     * still lets close run and repeat calls on a closed GATT are swallowed.
     */
    @SuppressLint("MissingPermission")
    internal fun safelyCloseGatt(gatt: BluetoothGatt) {
        runCatching { gatt.disconnect() }
        runCatching { gatt.close() }
    }

    /**
     * Values are stored as Double for the draft; batteryPercent and resultCode come straight from
     * the realtime frame.
     */
    internal data class LepuBp2aMeasurement(
        val systolic: Double,
        val diastolic: Double,
        val meanArterialPressure: Double,
        val pulseRate: Double,
        val capturedAt: String,
        val vendor: String?,
        val model: String?,
        val identifier: String?,
        val firmwareVersion: String?,
        val batteryPercent: Int,
        val resultCode: Int,
        val rawFrameHex: String,
    )

    /**
     * 45 s covers the scan, 90 s covers connection through result, 5 s is the wait for the
     * subscription, and polls are 500 ms apart. The name hints are lowercase because both name
     * checks compare them against lowercased text.
     */
    companion object {
        private const val SCAN_AND_CAPTURE_TIMEOUT_MS = 45_000L
        private const val CONNECT_AND_CAPTURE_TIMEOUT_MS = 90_000L
        private const val NOTIFY_ENABLE_TIMEOUT_MS = 5_000L
        private const val REALTIME_POLL_INTERVAL_MS = 500L
        private const val PARSER_VERSION = "android-lepu-bp2a-1"
        private val BP2A_NAME_HINTS = setOf(
            "lepu",
            "viatom",
            "wellue",
            "bp2",
            "bp2a",
            "bp2t",
            "checkme",
        )
    }

    /**
     * Used only to label the bond state in the dump.
     */
    private fun bondStateLabel(state: Int): String {
        return when (state) {
            BluetoothDevice.BOND_BONDING -> "bonding"
            BluetoothDevice.BOND_BONDED -> "bonded"
            BluetoothDevice.BOND_NONE -> "none"
            else -> "unknown($state)"
        }
    }

    /**
     * A null or empty name yields false, so a preferred device without a stored name falls back to
     * a scan.
     */
    private fun looksLikeBp2aName(name: String?): Boolean {
        val normalized = name.orEmpty().lowercase()
        return BP2A_NAME_HINTS.any { it in normalized }
    }

    /**
     * Keeps the original message when there is one and attaches the error as the cause of a
     * TerminalBleDriverException.
     */
    private fun asTerminalBp2aFailure(error: Throwable): TerminalBleDriverException {
        return TerminalBleDriverException(
            message = error.message
                ?: "Не удалось подготовить BP2A к измерению. Проверь режим Bluetooth на тонометре и повтори попытку.",
            cause = error,
        )
    }

    /**
     * The hint depends on how far the session got: no notifications at all, notifications but no
     * realtime frames, or realtime frames but no final result. The dump summary and a dump suffix
     * follow.
     */
    internal fun buildNoRealtimeTimeoutMessage(
        dump: BleSessionDump,
        dumpPath: String?,
    ): String {
        return buildString {
            append("Тонометр подключился, но не прислал данные измерения. ")
            when {
                dump.notifyCount == 0 -> {
                    append("Ответов от BP2A не было. ")
                    append("Включи на тонометре режим Bluetooth: быстро нажми две кнопки вместе, дождись значка Bluetooth, затем повтори подключение и запусти измерение. ")
                }

                dump.realtimeFrameCount == 0 -> {
                    append("Тонометр отвечает, но не передаёт показания. ")
                    append("Включи режим Bluetooth двумя кнопками и начни замер после подключения. ")
                }

                else -> {
                    append("Показания поступали, но итогового результата BP2A не было. ")
                    append("Проверь манжету, не двигайся во время измерения и дождись завершения на экране тонометра. ")
                }
            }
            append("Статистика: ")
            append(dump.summary())
            append(".")
            appendDumpSuffix(this, dumpPath, dump)
        }
    }

    /**
     * Builds the user text for a nonzero device result code, followed by the dump summary and a
     * dump suffix.
     */
    private fun bp2aErrorMessage(
        resultCode: Int,
        dumpPath: String?,
        dump: BleSessionDump,
    ): String {
        return buildString {
            append("BP2A завершил измерение с ошибкой, код $resultCode. ")
            append("Проверь положение манжеты, не двигайся во время замера и повтори измерение. ")
            append("Если код повторяется, по BLE-дампу можно будет разобрать точную причину. ")
            append("Статистика: ")
            append(dump.summary())
            append(".")
            appendDumpSuffix(this, dumpPath, dump)
        }
    }

    /**
     * With a non-blank path, the path is appended; otherwise the last six lines of the dump
     * snapshot are joined with " | ", and a blank snapshot adds nothing.
     */
    private fun appendDumpSuffix(
        builder: StringBuilder,
        dumpPath: String?,
        dump: BleSessionDump,
    ) {
        if (!dumpPath.isNullOrBlank()) {
            builder.append(" Дамп BLE сохранён: ")
            builder.append(dumpPath)
            builder.append(".")
        } else {
            val snapshot = dump.snapshot()
            if (snapshot.isNotBlank()) {
                builder.append(" Последние BLE-события: ")
                builder.append(
                    snapshot.lines()
                        .takeLast(6)
                        .joinToString(" | "),
                )
            }
        }
    }
}
