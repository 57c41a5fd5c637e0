/*
 * Connects to a Lepu ER2-type ECG recorder over Bluetooth LE and turns one recording into a
 * measurement draft. prepare() first tries the remembered device address and falls back to a scan.
 * Both paths bond the device, open GATT, discover services, start the notification subscription
 * and return a session object. capture() on that session waits for the subscription, then polls
 * the realtime command every 500 ms. handleNotify reassembles frames, feeds an accumulator, pushes
 * live status, and finishes the capture when the device reports a final run status. The GATT
 * callback and the session share per-connection state through atomic references that capture()
 * fills. So calls must go prepare, then capture at most once, then close.
 */
package com.bralatix.healthbag.data.measurements.ble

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
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import androidx.core.content.ContextCompat
import com.bralatix.healthbag.data.measurements.CapturedMeasurementDraft
import com.bralatix.healthbag.data.measurements.MeasurementCaptureValueRequest
import com.bralatix.healthbag.data.measurements.MeasurementConnectionStatus
import com.bralatix.healthbag.data.measurements.MeasurementConnectionStep
import com.bralatix.healthbag.data.measurements.MeasurementDeviceCaptureState
import com.bralatix.healthbag.data.measurements.MeasurementLiveValue
import com.bralatix.healthbag.data.measurements.MeasurementLiveWaveform
import com.bralatix.healthbag.data.measurements.MeasurementScreenDto
import com.bralatix.healthbag.data.measurements.PreparedMeasurementSession
import java.time.OffsetDateTime
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference
import kotlin.math.roundToInt
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.selects.select
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

/**
 * Keeps no connection state in fields. Each prepare call builds its own callback, deferreds,
 * buffer and dump, so two connections never share capture state. The injected store is only read,
 * to find a remembered device address.
 */
class LepuEr2BleDriver(
    private val preferredBleDeviceStore: PreferredBleDeviceStore
) : MeasurementBleDriver {

    override val driverId: String = "ble_lepu_er2"

    /**
     * && binds tighter than ||. Any ECG screen is accepted whatever is stored. A pulse-oximetry
     * screen is accepted only when preferredEr2DeviceForScreen finds a plausible ER2 device.
     * groupId and primaryMetricId are not consulted.
     */
    override fun supports(
        groupId: Int,
        primaryMetricId: Int,
        screen: MeasurementScreenDto
    ): Boolean {
        return screen.isEcgMetric() || screen.isPulseOximetryMetric() && preferredEr2DeviceForScreen(screen) != null
    }

    /**
     * The work runs on the IO dispatcher inside runCatching, so every error(...) and timeout below
     * becomes a failed Result instead of escaping to the caller. Progress reaches the UI only
     * through onStatus.
     */
    override suspend fun prepare(
        context: Context,
        groupId: Int,
        primaryMetricId: Int,
        screen: MeasurementScreenDto,
        onStatus: (MeasurementConnectionStatus) -> Unit
    ): Result<PreparedMeasurementSession> = withContext(Dispatchers.IO) {
        runCatching {
            // Null when no suitable device is remembered; the direct-connect attempt is then
            // skipped and the code goes straight to the scan.
            val preferredDevice = preferredEr2DeviceForScreen(screen)

            // The cast runs inside runCatching, so a missing service ends as a failed Result
            // rather than a crash.
            val manager = context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
            val adapter = manager.adapter
                ?: error("Bluetooth адаптер недоступен на этом устройстве.")

            // Checked before any radio work so the user gets a specific message instead of a later
            // connect or scan timeout.
            if (!adapter.isEnabled) {
                error("Bluetooth выключен. Включи Bluetooth и повтори измерение.")
            }

            // The direct connect to the remembered address has its own runCatching. Any bond,
            // connect or timeout failure turns into null here, so the scan below still gets its
            // chance.
            val connected = preferredDevice?.let {
                runCatching {
                    connectWithPairingAndRetry(
                        context = context,
                        device = adapter.getRemoteDevice(it.address),
                        fallbackName = it.name,
                        screen = screen,
                        onStatus = onStatus
                    )
                }.getOrNull()
            }

            // The scan receives the remembered address, so a device at that address matches even
            // when its advertised name has none of the hint words.
            connected
                ?: scanAndPrepare(context, adapter, screen, preferredDevice?.address, onStatus)
        }
    }

    /**
     * Chooses the stored slot by screen type. ECG screens take the ECG slot as it is.
     * Pulse-oximetry screens take the pulse slot only if its name looks like ER2 or is a
     * placeholder name. If the pulse slot is empty, they borrow the ECG slot only when that one
     * looks like ER2. If the pulse slot holds another named device, the result is null so this
     * driver does not claim it. Example: a pulse slot named "unknown" is returned; a pulse slot
     * named "PO-60" gives null.
     */
    private fun preferredEr2DeviceForScreen(screen: MeasurementScreenDto): PreferredBleDevice? {
        return when {
            screen.isEcgMetric() -> preferredBleDeviceStore.currentEcgDevice()
            screen.isPulseOximetryMetric() -> {
                val pulseSlotDevice = preferredBleDeviceStore.currentPulseOximeterDevice()
                when {
                    canBeLegacyEr2Device(pulseSlotDevice) -> pulseSlotDevice
                    pulseSlotDevice == null -> preferredBleDeviceStore.currentEcgDevice()
                        ?.takeIf(::isLikelyEr2Device)
                    else -> null
                }
            }

            else -> null
        }
    }

    /**
     * Lowercases the name and checks whether any hint occurs as a substring; a null device is
     * false. Example: "Wellue DuoEK" becomes "wellue duoek", which contains "wellue", so the
     * result is true.
     */
    private fun isLikelyEr2Device(device: PreferredBleDevice?): Boolean {
        val name = device?.name?.lowercase(Locale.ROOT).orEmpty()
        return device != null && ER2_NAME_HINTS.any { name.contains(it) }
    }

    /**
     * Accepts ER2-looking names, and also exact placeholder names after trim and lowercase. The
     * placeholder test is equality, not substring: "  Unknown " matches, but "unknown device" does
     * not, because it also contains no hint word.
     */
    private fun canBeLegacyEr2Device(device: PreferredBleDevice?): Boolean {
        if (device == null) return false
        if (isLikelyEr2Device(device)) return true
        val normalizedName = device.name.trim().lowercase(Locale.ROOT)
        return normalizedName in LEGACY_ER2_SLOT_NAMES
    }

    /**
     * Runs an unfiltered low-latency scan and keeps the first matching result. It races that
     * result against a scan failure under a 45 s limit, always stops the scan, then bonds and
     * connects to the chosen device.
     */
    private suspend fun scanAndPrepare(
        context: Context,
        adapter: BluetoothAdapter,
        screen: MeasurementScreenDto,
        preferredAddress: String?,
        onStatus: (MeasurementConnectionStatus) -> Unit
    ): PreparedMeasurementSession {
        val scanner = adapter.bluetoothLeScanner ?: error("BLE scanner недоступен.")
        // The first of these two to complete wins the select below. Later callbacks are dropped by
        // the isCompleted guards.
        val discovered = CompletableDeferred<ScannedEr2Device>()
        val failed = CompletableDeferred<Throwable>()

        val callback = object : ScanCallback() {
            override fun onScanResult(callbackType: Int, result: ScanResult) {
                // Results keep arriving until stopScan runs; this guard stops a second match from
                // sending status again or reaching complete().
                if (discovered.isCompleted) return
                val matchesPreferred = preferredAddress != null && result.device?.address == preferredAddress
                // A match is the remembered address, or isPotentialEr2 (Lepu service UUID or a
                // hinted name).
                if (matchesPreferred || isPotentialEr2(result)) {
                    onStatus(
                        MeasurementConnectionStatus(
                            step = MeasurementConnectionStep.CONNECTING,
                            title = "Подключение",
                            detail = "Нашли ER2-S, подключаемся"
                        )
                    )
                    // The advertised name is taken from the scan record first and then from the
                    // cached device name; it may be null and only serves as a fallback model name.
                    discovered.complete(
                        ScannedEr2Device(
                            device = result.device,
                            advertisedName = result.scanRecord?.deviceName
                                ?: result.device.name
                        )
                    )
                }
            }

            // The error code only goes into the exception message; no retry is made.
            override fun onScanFailed(errorCode: Int) {
                if (!failed.isCompleted) {
                    failed.complete(IllegalStateException("BLE scan failed: $errorCode"))
                }
            }
        }

        onStatus(
            MeasurementConnectionStatus(
                step = MeasurementConnectionStep.SEARCHING,
                title = "Поиск устройства",
                detail = "Ищем ER2-S поблизости"
            )
        )
        // A report delay of 0 delivers each result at once instead of in batches.
        val settings = ScanSettings.Builder()
            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
            .setReportDelay(0)
            .build()

        // With null filters every nearby advertisement reaches onScanResult, and matching is done
        // in code.
        scanner.startScan(null, settings, callback)

        val scanned = try {
            // On expiry a TimeoutCancellationException leaves this method and becomes prepare's
            // failed Result.
            withTimeout(SCAN_AND_CAPTURE_TIMEOUT_MS) {
                select<ScannedEr2Device> {
                    discovered.onAwait { it }
                    failed.onAwait { throw it }
                }
            }
        } finally {
            // Runs on a match, a scan failure, a timeout and a cancellation alike, so the scan
            // never outlives this call.
            scanner.stopScan(callback)
        }
        return connectWithPairingAndRetry(
            context = context,
            device = scanned.device,
            fallbackName = scanned.advertisedName,
            screen = screen,
            onStatus = onStatus
        )
    }

    /**
     * Bonding happens first and outside the try, so a bond failure is not retried. One connection
     * attempt follows. On any failure the user is told, the code waits 900 ms, and it tries
     * exactly once more. If the retry also fails, the retry's exception is thrown with the first
     * failure added as suppressed. The result is at most two GATT connections per call.
     */
    private suspend fun connectWithPairingAndRetry(
        context: Context,
        device: BluetoothDevice,
        fallbackName: String?,
        screen: MeasurementScreenDto,
        onStatus: (MeasurementConnectionStatus) -> Unit
    ): PreparedMeasurementSession {
        ensureEr2Bond(context, device, onStatus)
        return try {
            connectAndPrepare(context, device, fallbackName, screen, onStatus)
        } catch (failure: Throwable) {
            onStatus(
                MeasurementConnectionStatus(
                    step = MeasurementConnectionStep.CONNECTING,
                    title = "Обновляем подключение",
                    detail = "ER2-S сопряжён. Повторно открываем медицинский BLE-канал"
                )
            )
            delay(RECONNECT_AFTER_BOND_DELAY_MS)
            runCatching {
                connectAndPrepare(context, device, fallbackName, screen, onStatus)
            }.getOrElse { retryFailure ->
                retryFailure.addSuppressed(failure)
                throw retryFailure
            }
        }
    }

    /**
     * Returns at once for an already bonded device. Otherwise it listens for bond broadcasts for
     * this address, starts bonding or joins one in progress, and waits up to 30 s for BONDED or
     * NONE. After success it pauses 700 ms. The receiver is unregistered on every exit path.
     */
    private suspend fun ensureEr2Bond(
        context: Context,
        device: BluetoothDevice,
        onStatus: (MeasurementConnectionStatus) -> Unit
    ) {
        if (device.bondState == BluetoothDevice.BOND_BONDED) return

        onStatus(
            MeasurementConnectionStatus(
                step = MeasurementConnectionStep.CONNECTING,
                title = "Сопряжение с ER2-S",
                detail = "Подтверди системный запрос, если он появится"
            )
        )

        // Holds only the first final state. Intermediate BOND_BONDING broadcasts never complete
        // it.
        val bonded = CompletableDeferred<Int>()
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(ctx: Context, intent: Intent) {
                // API 33 added the typed getParcelableExtra; older versions use the deprecated
                // untyped one.
                val changedDevice = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothDevice::class.java)
                } else {
                    @Suppress("DEPRECATION")
                    intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)
                }
                // The broadcast covers every device, so events for other addresses are ignored.
                if (changedDevice?.address != device.address) return

                // A missing extra reads as BOND_NONE, which the code below treats as a failed
                // pairing.
                val state = intent.getIntExtra(
                    BluetoothDevice.EXTRA_BOND_STATE,
                    BluetoothDevice.BOND_NONE
                )
                when (state) {
                    BluetoothDevice.BOND_BONDED,
                    BluetoothDevice.BOND_NONE -> {
                        if (!bonded.isCompleted) {
                            bonded.complete(state)
                        }
                    }
                }
            }
        }

        // Registered before createBond, so a fast state change cannot happen before anyone
        // listens.
        ContextCompat.registerReceiver(
            context,
            receiver,
            IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED),
            ContextCompat.RECEIVER_EXPORTED
        )
        try {
            // The bond state is read again after registering, because it may have moved since the
            // first check.
            when (device.bondState) {
                BluetoothDevice.BOND_NONE -> {
                    if (!device.createBond()) {
                        error("ER2-S отклонил запрос на сопряжение.")
                    }
                }

                BluetoothDevice.BOND_BONDING -> {
                    // Сопряжение уже идёт, createBond повторно не вызываем.
                }

                // A return inside try still runs the finally block, so the receiver is
                // unregistered.
                BluetoothDevice.BOND_BONDED -> return
            }

            // If no final broadcast arrives within 30 s, the timeout is turned into an
            // IllegalStateException with a user-facing message below.
            val finalState = withTimeout(BOND_TIMEOUT_MS) {
                bonded.await()
            }

            // BOND_NONE here means the pairing was refused or failed.
            if (finalState != BluetoothDevice.BOND_BONDED) {
                error("Не удалось выполнить сопряжение с ER2-S. Подтверди запрос Bluetooth и повтори.")
            }
            // Adds a fixed 700 ms pause between a fresh bond and the GATT connect that follows.
            delay(SERVICE_REFRESH_AFTER_BOND_DELAY_MS)
        } catch (timeout: TimeoutCancellationException) {
            throw IllegalStateException(
                "ER2-S не завершил сопряжение. Подтверди системный запрос Bluetooth и повтори.",
                timeout
            )
        } finally {
            // unregisterReceiver throws for a receiver that is not registered; runCatching keeps
            // that from hiding the real outcome.
            runCatching { context.unregisterReceiver(receiver) }
        }
    }

    /**
     * Builds fresh deferreds and a dump for one connection, opens GATT, and waits for either a
     * ready session or a connection failure.
     */
    private suspend fun connectAndPrepare(
        context: Context,
        device: BluetoothDevice,
        fallbackName: String?,
        screen: MeasurementScreenDto,
        onStatus: (MeasurementConnectionStatus) -> Unit
    ): PreparedMeasurementSession {
        // The session deferred is completed only by onServicesDiscovered. The failure deferred is
        // completed by closeWithFailure from any callback, and capture() also awaits it later.
        val sessionDeferred = CompletableDeferred<PreparedMeasurementSession>()
        val failureDeferred = CompletableDeferred<Throwable>()
        // Records events, raw notifications and frames for this connection; it is saved to storage
        // on error and timeout paths.
        val dump = BleSessionDump("LepuEr2BleDriver")

        onStatus(
            MeasurementConnectionStatus(
                step = MeasurementConnectionStep.CONNECTING,
                title = "Подключение",
                detail = "Подключаемся к ER2-S"
            )
        )
        dump.event("connectAndPrepare address=${device.address} name=${device.name ?: fallbackName}")

        // Returns at once with the GATT handle; all further progress happens in callbacks that
        // complete the two deferreds.
        val gatt = connectGattForPreparation(
            context,
            device,
            fallbackName,
            screen,
            sessionDeferred,
            failureDeferred,
            onStatus,
            dump
        )

        // This waits only until services are discovered and a session object exists. The capture
        // has its own limit inside capture(). A connection that gave no session is closed.
        return try {
            withTimeout(CONNECT_AND_CAPTURE_TIMEOUT_MS) {
                select<PreparedMeasurementSession> {
                    sessionDeferred.onAwait { it }
                    failureDeferred.onAwait { throw it }
                }
            }
        } finally {
            // Once a session exists, the caller owns the GATT through session.close() or the
            // capture's own close calls.
            if (!sessionDeferred.isCompleted) safelyCloseGatt(gatt)
        }
    }

    /**
     * Builds the callback that drives the chain connect → discoverServices → pick characteristics
     * → start the subscription → publish the session. autoConnect is false, so the connect is
     * direct and one-off.
     */
    private fun connectGattForPreparation(
        context: Context,
        device: BluetoothDevice,
        fallbackName: String?,
        screen: MeasurementScreenDto,
        sessionDeferred: CompletableDeferred<PreparedMeasurementSession>,
        failureDeferred: CompletableDeferred<Throwable>,
        onStatus: (MeasurementConnectionStatus) -> Unit,
        dump: BleSessionDump
    ): BluetoothGatt {
        // This reference and the two below it stay null until capture() begins. Notifications that
        // arrive earlier reach handleNotify with null deferreds and accumulator, and their
        // measurement data is ignored.
        val measurementDeferredRef = AtomicReference<CompletableDeferred<LepuEr2Measurement>?>(null)
        val captureFailureDeferredRef = AtomicReference<CompletableDeferred<Throwable>?>(null)
        // Set to a new deferred in onServicesDiscovered and completed by a successful descriptor
        // write.
        val notifyReadyDeferredRef = AtomicReference<CompletableDeferred<Unit>?>(null)
        val captureAccumulatorRef = AtomicReference<Er2CaptureAccumulator?>(null)
        // Flips once; a second capture() on the same session fails instead of starting a parallel
        // poll.
        val captureStarted = AtomicBoolean(false)
        // Source of the rolling 8-bit serial number for outgoing frames.
        val writeCounter = AtomicInteger(0)
        // Carries partial frame bytes from one notification to the next, so frames split across
        // packets can be reassembled.
        val lepuBuffer = mutableListOf<Byte>()
        // Both are assigned in onServicesDiscovered and read later by capture(); the write
        // characteristic may stay null.
        var writeCharacteristic: BluetoothGattCharacteristic? = null
        var notifyCharacteristic: BluetoothGattCharacteristic? = null

        val callback = object : BluetoothGattCallback() {
            override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
                dump.event("connectionState status=$status newState=$newState")
                // Only a disconnect with a non-success status counts as a failure. A disconnect
                // reported with GATT_SUCCESS leaves the deferreds pending until a timeout fires.
                if (status != BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_DISCONNECTED) {
                    closeWithFailure(gatt, failureDeferred, "Подключение к ER2-S прервалось.")
                    return
                }
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    // The result arrives in onServicesDiscovered; nothing else starts until then.
                    gatt.discoverServices()
                }
            }

            override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
                dump.event("servicesDiscovered status=$status ${dump.summary()}")
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    closeWithFailure(gatt, failureDeferred, "ER2-S не отдал список сервисов.")
                    return
                }

                // Looks for the notify UUID inside the Lepu service first, then in every service.
                val service = gatt.getService(LepuBleProtocol.SERVICE_UUID)
                val found = service
                    ?.characteristics
                    ?.firstOrNull { it.uuid == LepuBleProtocol.NOTIFY_UUID }
                    ?: gatt.services
                        .flatMap { it.characteristics }
                        .firstOrNull { it.uuid == LepuBleProtocol.NOTIFY_UUID }

                // Computed every time but used only when no UUID match exists: the first
                // characteristic in any service that has the notify property.
                val fallbackNotify = gatt.services
                    .flatMap { it.characteristics }
                    .firstOrNull { (it.properties and BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0 }

                val notify = found ?: fallbackNotify
                if (notify == null) {
                    closeWithFailure(gatt, failureDeferred, "Не найден BLE notify-канал ER2-S.")
                    return
                }

                notifyCharacteristic = notify
                // Uses the write UUID in the Lepu service, else the first characteristic anywhere
                // with PROPERTY_WRITE. If neither exists it stays null, and capture() writes to
                // the notify characteristic instead.
                writeCharacteristic = gatt.getService(LepuBleProtocol.SERVICE_UUID)
                    ?.characteristics
                    ?.firstOrNull { it.uuid == LepuBleProtocol.WRITE_UUID }
                    ?: gatt.services
                        .flatMap { it.characteristics }
                        .firstOrNull { (it.properties and BluetoothGattCharacteristic.PROPERTY_WRITE) != 0 }

                // Created before the descriptor write is issued, so onDescriptorWrite always finds
                // a deferred to complete.
                notifyReadyDeferredRef.set(CompletableDeferred())
                // May fail synchronously and close the connection through closeWithFailure; the
                // next line then stops before publishing a session.
                enableLepuNotifications(gatt, notify, failureDeferred)
                // Also guards against a repeated onServicesDiscovered publishing a second session.
                if (failureDeferred.isCompleted || sessionDeferred.isCompleted) return

                // Сессия готова после обнаружения сервисов; запись CCCD дожидается уже при старте измерения.
                sessionDeferred.complete(
                    object : PreparedMeasurementSession {
                        // Single-use. It waits up to 5 s for the subscription, then installs this
                        // capture's deferreds and accumulator. It polls the realtime command while
                        // awaiting a measurement or a failure for up to 90 s, then builds the
                        // draft. Every thrown failure becomes a failed Result.
                        override suspend fun capture(): Result<CapturedMeasurementDraft> = runCatching {
                            if (!captureStarted.compareAndSet(false, true)) {
                                error("ER2-S capture already started")
                            }
                            try {
                                // The reference was set before the session existed, so normally
                                // this awaits the descriptor write. A null reference would skip
                                // the wait.
                                withTimeout(NOTIFY_ENABLE_TIMEOUT_MS) {
                                    notifyReadyDeferredRef.get()?.await()
                                }
                            } catch (timeout: TimeoutCancellationException) {
                                // Marks the whole connection as failed and closes it before
                                // reporting, so no half-subscribed GATT stays open.
                                closeWithFailure(gatt, failureDeferred, "Не удалось включить уведомления ER2-S.")
                                throw IllegalStateException("Не удалось включить уведомления ER2-S.", timeout)
                            }

                            val measurementDeferred = CompletableDeferred<LepuEr2Measurement>()
                            val captureFailureDeferred = CompletableDeferred<Throwable>()
                            val accumulator = Er2CaptureAccumulator()
                            // From here on, realtime frames in handleNotify are added to this
                            // accumulator, and terminal statuses complete these deferreds.
                            captureAccumulatorRef.set(accumulator)
                            captureFailureDeferredRef.set(captureFailureDeferred)
                            measurementDeferredRef.set(measurementDeferred)
                            onStatus(
                                MeasurementConnectionStatus(
                                    step = MeasurementConnectionStep.CONNECTING,
                                    title = "Измерение",
                                    detail = "Запрашиваем realtime-данные ER2-S"
                                )
                            )
                            // Falls back to the notify characteristic when service discovery found
                            // no writable one.
                            val characteristic = writeCharacteristic ?: notify
                            // coroutineScope does not return until the polling child has finished,
                            // which the finally below ensures by cancelling it.
                            coroutineScope {
                                val polling = launch {
                                    // Sends the realtime request every 500 ms until a measurement
                                    // arrives. A failed write is only logged in the dump. Example:
                                    // a full 90 s wait sends about 180 requests.
                                    while (isActive && !measurementDeferred.isCompleted) {
                                        writeLepuCommand(gatt, characteristic, writeCounter, LepuBleProtocol.COMMAND_ER2_RT_DATA, dump = dump)
                                        delay(REALTIME_POLL_INTERVAL_MS)
                                    }
                                }
                                try {
                                    // Three outcomes: a measurement, a capture-specific failure
                                    // from a terminal run status, or a connection-level failure
                                    // from any GATT callback.
                                    val measurement = withTimeout(CONNECT_AND_CAPTURE_TIMEOUT_MS) {
                                        select<LepuEr2Measurement> {
                                            measurementDeferred.onAwait { it }
                                            captureFailureDeferred.onAwait { throw it }
                                            failureDeferred.onAwait { throw it }
                                        }
                                    }
                                    buildDraft(screen, measurement)
                                } catch (timeout: TimeoutCancellationException) {
                                    // On timeout the dump is saved and the connection closed.
                                    // er2TimeoutMessage then picks the explanation from the dump
                                    // counters and the accumulator.
                                    val dumpPath = dump.persist(context, "er2-timeout")
                                    safelyCloseGatt(gatt)
                                    throw IllegalStateException(
                                        er2TimeoutMessage(dump, dumpPath, accumulator),
                                        timeout
                                    )
                                } finally {
                                    // Stops the polling loop on success, failure and timeout
                                    // alike.
                                    polling.cancel()
                                }
                            }
                        }

                        // Delegates to safelyCloseGatt, which swallows errors. This covers a GATT
                        // that handleNotify has already closed.
                        override fun close() {
                            safelyCloseGatt(gatt)
                        }
                    }
                )
            }

            // Older Android path: reads characteristic.value, and a null value returns without
            // processing. Both overloads pass the current values of the atomic references, so what
            // the notification can do depends on whether capture() has started.
            @Deprecated("BluetoothGattCallback.onCharacteristicChanged(BluetoothGatt, BluetoothGattCharacteristic) is deprecated in Android BLE API.")
            @Suppress("DEPRECATION")
            override fun onCharacteristicChanged(
                gatt: BluetoothGatt,
                characteristic: BluetoothGattCharacteristic
            ) {
                handleNotify(
                    gatt = gatt,
                    device = device,
                    fallbackName = fallbackName,
                    raw = characteristic.value ?: return,
                    measurementDeferred = measurementDeferredRef.get(),
                    failureDeferred = captureFailureDeferredRef.get(),
                    onStatus = onStatus,
                    buffer = lepuBuffer,
                    accumulator = captureAccumulatorRef.get(),
                    dump = dump,
                    context = context
                )
            }

            // API 33+ path that receives the value directly; otherwise identical to the deprecated
            // overload.
            override fun onCharacteristicChanged(
                gatt: BluetoothGatt,
                characteristic: BluetoothGattCharacteristic,
                value: ByteArray
            ) {
                handleNotify(
                    gatt = gatt,
                    device = device,
                    fallbackName = fallbackName,
                    raw = value,
                    measurementDeferred = measurementDeferredRef.get(),
                    failureDeferred = captureFailureDeferredRef.get(),
                    onStatus = onStatus,
                    buffer = lepuBuffer,
                    accumulator = captureAccumulatorRef.get(),
                    dump = dump,
                    context = context
                )
            }

            // The only descriptor write issued is the notification subscription, so any success
            // marks notifications ready. A failure closes the connection with a failure message.
            override fun onDescriptorWrite(
                gatt: BluetoothGatt,
                descriptor: BluetoothGattDescriptor,
                status: Int
            ) {
                val ready = notifyReadyDeferredRef.get()
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    if (ready?.isCompleted == false) {
                        ready.complete(Unit)
                    }
                } else {
                    closeWithFailure(gatt, failureDeferred, "Не удалось подписаться на ER2-S notify.")
                }
            }
        }

        // connectGatt can return null; the !! then throws inside prepare's runCatching and ends as
        // a failed Result.
        return device.connectGatt(context, false, callback, BluetoothDevice.TRANSPORT_LE)!!
    }

    /**
     * Logs the raw bytes, appends them to the shared buffer, and processes each complete frame.
     * Bad-CRC frames only refresh the status. Frames with command id 3 are decoded as realtime
     * data and drive both live display and completion. Any other command shows its id. Terminal
     * outcomes complete the capture deferreds and close the GATT.
     */
    internal fun handleNotify(
        gatt: BluetoothGatt,
        device: BluetoothDevice,
        fallbackName: String?,
        raw: ByteArray,
        measurementDeferred: CompletableDeferred<LepuEr2Measurement>?,
        failureDeferred: CompletableDeferred<Throwable>?,
        onStatus: (MeasurementConnectionStatus) -> Unit,
        buffer: MutableList<Byte>,
        accumulator: Er2CaptureAccumulator?,
        dump: BleSessionDump,
        context: Context
    ) {
        dump.notify(raw)
        LepuBleProtocol.appendAndExtractFrames(buffer, raw).forEach { frame ->
            dump.frame(frame)
            if (!frame.crcOk) {
                onStatus(
                    MeasurementConnectionStatus(
                        step = MeasurementConnectionStep.CONNECTING,
                        title = "Измерение",
                        detail = "Ждём следующий BLE-пакет от ER2-S.",
                        liveValues = er2DebugLiveValues(dump, accumulator)
                    )
                )
                return@forEach
            }

            when (frame.commandId) {
                3 -> {
                    // A payload that does not decode is skipped without any status update.
                    val realtime = LepuBleProtocol.decodeEr2Realtime(frame.payload) ?: return@forEach
                    // Before capture() starts there is no accumulator, so decoded frames are
                    // dropped here.
                    if (accumulator == null) return@forEach
                    accumulator.add(realtime)
                    // Out-of-range readings count as absent. Example: 0 or 255 gives null, and 72
                    // is kept.
                    val heartRate = realtime.heartRate.takeIf { it in MIN_VALID_HEART_RATE..MAX_VALID_HEART_RATE }
                    val averageHeartRate = accumulator.averageHeartRate()
                    val liveEcgSamples = accumulator.liveSamples()
                    val liveRecordTimeSeconds = accumulator.recordTimeSecondsFor(realtime)
                    val hasMeasurementData = accumulator.hasMeasurementData()
                    val completed = realtime.runStatus == ER2_RUN_STATUS_SAVED
                    // Statuses 5 through 7 (too short, retest, lead off) form the failure range;
                    // this relies on the constants' numeric order.
                    val failed = realtime.runStatus in ER2_RUN_STATUS_TOO_SHORT..ER2_RUN_STATUS_LEAD_OFF
                    val isTerminal = completed || failed

                    // Nothing worth plotting yet: only status text, debug counters and battery are
                    // shown.
                    if (heartRate == null && !hasMeasurementData && !isTerminal) {
                        onStatus(
                            MeasurementConnectionStatus(
                                step = MeasurementConnectionStep.CONNECTING,
                                title = "Измерение",
                                detail = er2StatusText(realtime.runStatus, liveRecordTimeSeconds),
                                liveValues = er2DebugLiveValues(dump, accumulator) + listOf(
                                    MeasurementLiveValue(
                                        label = "Батарея",
                                        value = realtime.batteryPercent.toString(),
                                        unit = "%"
                                    )
                                ),
                                deviceRecordedSeconds = liveRecordTimeSeconds,
                                deviceCaptureState = toDeviceCaptureState(realtime.runStatus)
                            )
                        )
                        return@forEach
                    }

                    // The normal live update: current and average pulse when known, record time,
                    // battery and signal quality. The waveform is attached only once there are at
                    // least two live samples.
                    onStatus(
                        MeasurementConnectionStatus(
                            step = MeasurementConnectionStep.CONNECTING,
                            title = "Измерение",
                            detail = er2StatusText(realtime.runStatus, liveRecordTimeSeconds),
                            liveValues = buildList {
                                heartRate?.let {
                                    add(
                                        MeasurementLiveValue(
                                            label = "Пульс",
                                            value = it.toString(),
                                            unit = "уд/мин"
                                        )
                                    )
                                }
                                averageHeartRate?.let {
                                    add(
                                        MeasurementLiveValue(
                                            label = "Средний",
                                            value = it.roundToText(),
                                            unit = "уд/мин"
                                        )
                                    )
                                }
                                add(
                                    MeasurementLiveValue(
                                        label = "Запись",
                                        value = liveRecordTimeSeconds.toString(),
                                        unit = "с"
                                    )
                                )
                                add(
                                    MeasurementLiveValue(
                                        label = "Батарея",
                                        value = realtime.batteryPercent.toString(),
                                        unit = "%"
                                    )
                                )
                                add(
                                    MeasurementLiveValue(
                                        label = "Сигнал",
                                        value = if (accumulator.poorSignalSeen) {
                                            "с помехами"
                                        } else {
                                            "хороший"
                                        }
                                    )
                                )
                            },
                            liveWaveform = MeasurementLiveWaveform(
                                label = "ЭКГ",
                                samples = liveEcgSamples,
                                sampleRateHz = ECG_SAMPLE_RATE_HZ,
                                totalSamples = accumulator.samples.size
                            ).takeIf { liveEcgSamples.size >= 2 },
                            deviceRecordedSeconds = liveRecordTimeSeconds,
                            deviceCaptureState = toDeviceCaptureState(realtime.runStatus)
                        )
                    )

                    // A device-side failure. The error status is published, the capture failure
                    // deferred is completed so capture()'s select throws this message, and the
                    // GATT is closed.
                    if (failed) {
                        val message = when (realtime.runStatus) {
                            ER2_RUN_STATUS_TOO_SHORT ->
                                "ER2-S остановил запись: она слишком короткая. Держи электроды не менее 30 секунд."
                            ER2_RUN_STATUS_RETEST ->
                                "ER2-S просит повторить запись: держи руки неподвижно и плотно касайся обоих электродов."
                            ER2_RUN_STATUS_LEAD_OFF ->
                                "ER2-S потерял контакт с электродами. Плотно приложи пальцы и повтори запись."
                            else -> "ER2-S не смог сохранить запись ЭКГ."
                        }
                        onStatus(
                            MeasurementConnectionStatus(
                                step = MeasurementConnectionStep.ERROR,
                                title = "Запись ЭКГ не сохранена",
                                detail = message,
                                liveValues = er2DebugLiveValues(dump, accumulator),
                                liveWaveform = MeasurementLiveWaveform(
                                    label = "ЭКГ",
                                    samples = liveEcgSamples,
                                    sampleRateHz = ECG_SAMPLE_RATE_HZ,
                                    totalSamples = accumulator.samples.size
                                ).takeIf { liveEcgSamples.size >= 2 }
                            )
                        )
                        // failureDeferred is null before capture; the isCompleted check keeps the
                        // first failure.
                        failureDeferred?.takeIf { !it.isCompleted }?.complete(IllegalStateException(message))
                        safelyCloseGatt(gatt)
                        return@forEach
                    }
                    // A non-final status, or a final one with no data so far, just waits for more
                    // frames or the capture timeout.
                    if (!completed || !hasMeasurementData) return@forEach

                    // The recording is rejected when the longest record time seen is under 30 s,
                    // even though the device reported it saved. Example: saved at 22 s gives the
                    // "finished too early: 22 s" error.
                    if (liveRecordTimeSeconds < MIN_RECORD_SECONDS) {
                        val dumpPath = dump.persist(context, "er2-short-record")
                        val message = buildString {
                            append("ER2-S завершил запись слишком рано: ")
                            append(liveRecordTimeSeconds)
                            append(" с. ")
                            append("Для сохранения ЭКГ нужно минимум 30 с без отрыва рук от устройства.")
                            appendDumpSuffix(dumpPath, dump)
                        }
                        onStatus(
                            MeasurementConnectionStatus(
                                step = MeasurementConnectionStep.ERROR,
                                title = "Запись ЭКГ слишком короткая",
                                detail = message,
                                liveValues = buildList {
                                    heartRate?.let {
                                        add(
                                            MeasurementLiveValue(
                                                label = "Пульс",
                                                value = it.toString(),
                                                unit = "уд/мин"
                                            )
                                        )
                                    }
                                    add(
                                        MeasurementLiveValue(
                                            label = "Запись",
                                            value = liveRecordTimeSeconds.toString(),
                                            unit = "с"
                                        )
                                    )
                                },
                                liveWaveform = MeasurementLiveWaveform(
                                    label = "ЭКГ",
                                    samples = liveEcgSamples,
                                    sampleRateHz = ECG_SAMPLE_RATE_HZ,
                                    totalSamples = accumulator.samples.size
                                ).takeIf { liveEcgSamples.size >= 2 }
                            )
                        )
                        failureDeferred?.takeIf { !it.isCompleted }?.complete(IllegalStateException(message))
                        safelyCloseGatt(gatt)
                        return@forEach
                    }

                    // The average of accumulated valid readings is preferred, then the current
                    // frame's reading; null when neither exists.
                    val heartRateValue = averageHeartRate ?: heartRate?.toDouble()
                    if (heartRateValue == null) {
                        val dumpPath = dump.persist(context, "er2-empty-result")
                        val message = buildString {
                            append("ER2-S отправил завершение, но в BLE-пакетах не было пульса или графика ЭКГ. ")
                            append("Повтори измерение, держи электроды до появления результата на устройстве.")
                            appendDumpSuffix(dumpPath, dump)
                        }
                        onStatus(
                            MeasurementConnectionStatus(
                                step = MeasurementConnectionStep.ERROR,
                                title = "Нет данных ЭКГ",
                                detail = message,
                                liveValues = er2DebugLiveValues(dump, accumulator)
                            )
                        )
                        failureDeferred?.takeIf { !it.isCompleted }?.complete(IllegalStateException(message))
                        safelyCloseGatt(gatt)
                        return@forEach
                    }

                    // The dump is saved on success too, so every finished capture leaves a trace.
                    dump.persist(context, "er2-capture")
                    // heartRate takes the current frame's valid reading, else the average.
                    // averageHeartRate takes the average, else the current reading. Example:
                    // readings 70 and 74, final frame 0 → heartRate 72.0 and averageHeartRate
                    // 72.0.
                    measurementDeferred?.takeIf { !it.isCompleted }?.complete(
                        LepuEr2Measurement(
                            heartRate = heartRate?.toDouble() ?: heartRateValue,
                            averageHeartRate = heartRateValue,
                            poorSignal = accumulator.poorSignalSeen,
                            rSignal = realtime.rSignal,
                            batteryPercent = realtime.batteryPercent,
                            recordTimeSeconds = liveRecordTimeSeconds,
                            runStatus = realtime.runStatus,
                            declaredSamples = accumulator.declaredSamples,
                            samples = accumulator.samples.toList(),
                            capturedAt = OffsetDateTime.now().toString(),
                            vendor = "Lepu/Viatom",
                            model = device.name ?: fallbackName ?: "ER2-S",
                            identifier = device.address ?: fallbackName,
                            firmwareVersion = null,
                            rawFrameHex = frame.rawHex
                        )
                    )
                    // Closed after the deferred is completed, and capture()'s select has already
                    // been woken by then.
                    safelyCloseGatt(gatt)
                }
                else -> {
                    // A valid frame with some other command: the id is shown as two hex digits
                    // next to the debug counters.
                    onStatus(
                        MeasurementConnectionStatus(
                            step = MeasurementConnectionStep.CONNECTING,
                            title = "Измерение",
                            detail = "ER2-S отвечает, ждём realtime-кадр ЭКГ.",
                            liveValues = listOf(
                                MeasurementLiveValue(
                                    label = "Команда",
                                    value = "0x${frame.commandId.toHexByte()}"
                                )
                            ) + er2DebugLiveValues(dump, accumulator)
                        )
                    )
                }
            }
        }
    }

    /**
     * Turns on local notification delivery, then writes the CCCD descriptor. Indication is used
     * when the characteristic supports it, otherwise notification. Every failure closes the
     * connection through closeWithFailure.
     */
    internal fun enableLepuNotifications(
        gatt: BluetoothGatt,
        characteristic: BluetoothGattCharacteristic,
        failureDeferred: CompletableDeferred<Throwable>
    ) {
        if (!gatt.setCharacteristicNotification(characteristic, true)) {
            closeWithFailure(gatt, failureDeferred, "Не удалось включить уведомления ER2-S.")
            return
        }

        // closeWithFailure returns Unit, so the elvis both records the failure and leaves the
        // method.
        val descriptor = characteristic.getDescriptor(LepuBleProtocol.CLIENT_CHARACTERISTIC_CONFIG_UUID)
            ?: return closeWithFailure(
                gatt,
                failureDeferred,
                "CCCD descriptor не найден у ER2-S."
            )

        val enableValue = if ((characteristic.properties and BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0) {
            BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
        } else {
            BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
        }

        // The deprecated value-setting write is used on every API level.
        @Suppress("DEPRECATION")
        descriptor.value = enableValue
        @Suppress("DEPRECATION")
        if (!gatt.writeDescriptor(descriptor)) {
            closeWithFailure(gatt, failureDeferred, "Не удалось подписаться на ER2-S notify.")
        }
    }

    /**
     * Builds one frame with the next serial number and writes it. The serial runs 0..255 and
     * wraps: at 255 the frame uses 255 and the counter goes back to 0. The write type follows what
     * the characteristic supports.
     */
    internal fun writeLepuCommand(
        gatt: BluetoothGatt,
        characteristic: BluetoothGattCharacteristic,
        counter: AtomicInteger,
        commandId: Int,
        payload: ByteArray = byteArrayOf(),
        dump: BleSessionDump
    ): Boolean {
        val serial = counter.get() and 0xff
        counter.set((serial + 1) and 0xff)
        val frame = LepuBleProtocol.buildFrame(commandId, payload, serial)
        // Write-without-response is preferred when offered, so the 500 ms poll does not wait for
        // acknowledgements.
        characteristic.writeType = if ((characteristic.properties and BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0) {
            BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
        } else {
            BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
        }

        @Suppress("DEPRECATION")
        characteristic.value = frame
        // Logged before the write, so failed attempts also show up in the dump.
        dump.write(commandId, frame)
        @Suppress("DEPRECATION")
        val writeOk = gatt.writeCharacteristic(characteristic)
        if (!writeOk) {
            dump.event("write failed cmd=0x${commandId.toHexByte()}")
        }
        return writeOk
    }

    /**
     * Runs the signal analyzer over the stored samples. It then emits one value for the primary
     * metric and one for each secondary metric with a recognised code. The raw last frame and a
     * flat text map of device and analyzer results are attached.
     */
    internal fun buildDraft(
        screen: MeasurementScreenDto,
        measurement: LepuEr2Measurement
    ): CapturedMeasurementDraft {
        val values = mutableListOf<MeasurementCaptureValueRequest>()
        // The code is normalised so it compares equal to secondary codes normalised the same way.
        val primaryMetricCode = screen.metric.primaryMetricCode.normalizedMetricCode()
        val ecgAnalysis = EcgSignalAnalyzer.analyze(
            samples = measurement.samples,
            sampleRateHz = ECG_SAMPLE_RATE_HZ,
            millivoltsPerUnit = ECG_MV_SCALE,
            deviceAverageHeartRate = measurement.averageHeartRate,
            deviceReportedPoorSignal = measurement.poorSignal
        )

        // With the fallback allowed, a primary code that is not duration, battery or poor-signal
        // still gets the average heart rate.
        values += buildEcgValue(
            metricId = screen.metric.primaryMetricId,
            code = primaryMetricCode,
            measurement = measurement,
            measuredAt = measurement.capturedAt,
            sortOrder = 0,
            allowHeartRateFallback = true
        ) ?: MeasurementCaptureValueRequest(
            metric = screen.metric.primaryMetricId,
            numericValue = measurement.averageHeartRate,
            unit = "уд/мин",
            measuredAt = measurement.capturedAt,
            sortOrder = 0
        )

        // Secondary metrics with the primary's code are skipped, and unrecognised codes are
        // dropped. sortOrder is the list size at insert time. Example: primary, then battery, then
        // duration gives 0, 1, 2.
        screen.metric.secondaryMetrics.forEach { metric ->
            val code = metric.code.normalizedMetricCode()
            if (code == primaryMetricCode) return@forEach
            buildEcgValue(
                metricId = metric.id,
                code = code,
                measurement = measurement,
                measuredAt = measurement.capturedAt,
                sortOrder = values.size,
                allowHeartRateFallback = false
            )?.let { values += it }
        }

        // rawPayload keeps only the final realtime frame's hex, not the whole stream.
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
                "command" to "03",
                "frame" to measurement.rawFrameHex
            ),
            mobileParsedPayload = buildMap<String, String> {
                put("heart_rate", measurement.heartRate.toString())
                put("average_heart_rate", measurement.averageHeartRate.toString())
                put("poor_signal", measurement.poorSignal.toString())
                put("r_signal", measurement.rSignal.toString())
                put("battery_percent", measurement.batteryPercent.toString())
                put("record_time_seconds", measurement.recordTimeSeconds.toString())
                put("run_status", measurement.runStatus.toString())
                put("declared_samples", measurement.declaredSamples.toString())
                put("samples_count", measurement.samples.size.toString())
                put("sample_rate_hz", ECG_SAMPLE_RATE_HZ.toString())
                put("mv_scale", ECG_MV_SCALE.toString())
                put("paper_speed_mm_s", ECG_PAPER_SPEED_MM_S.toString())
                put("paper_gain_mm_mv", ECG_PAPER_GAIN_MM_MV.toString())
                put("ecg_channel", "Одноканальная ЭКГ")
                put("ecg_preliminary_conclusion", ecgAnalysis.preliminaryConclusion)
                put("ecg_rate_assessment", ecgAnalysis.rateAssessment)
                put("ecg_rhythm_assessment", ecgAnalysis.rhythmAssessment)
                put("ecg_signal_quality", ecgAnalysis.signalQuality)
                put("ecg_detected_beats", ecgAnalysis.detectedBeats.toString())
                ecgAnalysis.calculatedHeartRate?.let {
                    put("ecg_calculated_heart_rate", it.payloadText())
                }
                put("ecg_confidence_percent", ecgAnalysis.confidencePercent.toString())
                put("ecg_pause_count", ecgAnalysis.pauseCount.toString())
                put("ecg_premature_pattern_count", ecgAnalysis.prematurePatternCount.toString())
                put("ecg_analysis_limitations", ecgAnalysis.analysisLimitations)
                if (ecgAnalysis.suspicions.isNotEmpty()) {
                    put("ecg_suspicions", ecgAnalysis.suspicions.joinToString(ECG_REPORT_ITEM_SEPARATOR))
                }
                ecgAnalysis.rrVariabilityPercent?.let { put("ecg_rr_variability_percent", it.payloadText()) }
                ecgAnalysis.sdnnMs?.let { put("ecg_sdnn_ms", it.payloadText()) }
                ecgAnalysis.rmssdMs?.let { put("ecg_rmssd_ms", it.payloadText()) }
                ecgAnalysis.pnn50Percent?.let { put("ecg_pnn50_percent", it.payloadText()) }
                ecgAnalysis.medianRrMs?.let { put("ecg_median_rr_ms", it.payloadText()) }
                ecgAnalysis.minRrMs?.let { put("ecg_min_rr_ms", it.payloadText()) }
                ecgAnalysis.maxRrMs?.let { put("ecg_max_rr_ms", it.payloadText()) }
                ecgAnalysis.medianQrsMs?.let { put("ecg_median_qrs_ms", it.payloadText()) }
                // A 32-sample preview plus the full list, which the accumulator caps at 11250
                // samples.
                put("samples_preview", measurement.samples.take(32).joinToString(","))
                put("ecg_samples", measurement.samples.joinToString(","))
            }
        )
    }

    /**
     * Rounds to one decimal. Example: 72.46 × 10 = 724.6, rounded to 725, divided by 10 gives
     * 72.5.
     */
    private fun Double.payloadText(): String {
        return ((this * 10.0).roundToInt() / 10.0).toString()
    }

    /**
     * Codes are checked in order and the first match wins. The heart-rate branch also catches any
     * code when the fallback is allowed; otherwise an unknown code gives null.
     */
    private fun buildEcgValue(
        metricId: Int,
        code: String,
        measurement: LepuEr2Measurement,
        measuredAt: String,
        sortOrder: Int,
        allowHeartRateFallback: Boolean
    ): MeasurementCaptureValueRequest? {
        return when {
            code.isEcgDurationMetricCode() -> MeasurementCaptureValueRequest(
                metric = metricId,
                numericValue = measurement.recordTimeSeconds.toDouble(),
                unit = "с",
                measuredAt = measuredAt,
                sortOrder = sortOrder
            )
            code.isEcgBatteryMetricCode() -> MeasurementCaptureValueRequest(
                metric = metricId,
                numericValue = measurement.batteryPercent.toDouble(),
                unit = "%",
                measuredAt = measuredAt,
                sortOrder = sortOrder
            )
            code.isEcgPoorSignalMetricCode() -> MeasurementCaptureValueRequest(
                metric = metricId,
                booleanValue = measurement.poorSignal,
                measuredAt = measuredAt,
                sortOrder = sortOrder
            )
            code.isEcgHeartRateMetricCode() || allowHeartRateFallback -> MeasurementCaptureValueRequest(
                metric = metricId,
                numericValue = measurement.averageHeartRate,
                unit = "уд/мин",
                measuredAt = measuredAt,
                sortOrder = sortOrder
            )
            else -> null
        }
    }

    /**
     * A device matches if it advertises the Lepu service UUID, or if a hint word appears in the
     * cached name or the advertised name. The two names are joined with a space and lowercased
     * before the check.
     */
    internal fun isPotentialEr2(result: ScanResult): Boolean {
        val hasLepuService = result.scanRecord?.serviceUuids?.any {
            it.uuid == LepuBleProtocol.SERVICE_UUID
        } == true
        if (hasLepuService) return true

        val name = buildString {
            append(result.device?.name.orEmpty())
            append(" ")
            append(result.scanRecord?.deviceName.orEmpty())
        }.lowercase(Locale.ROOT)
        return ER2_NAME_HINTS.any { name.contains(it) }
    }

    /**
     * The first failure message wins; later calls leave it unchanged but still close the GATT.
     */
    internal fun closeWithFailure(
        gatt: BluetoothGatt,
        failureDeferred: CompletableDeferred<Throwable>,
        message: String
    ) {
        if (!failureDeferred.isCompleted) {
            failureDeferred.complete(IllegalStateException(message))
        }
        safelyCloseGatt(gatt)
    }

    /**
     * Each step has its own runCatching, so a failing disconnect still lets close run, and
     * repeated calls stay harmless.
     */
    internal fun safelyCloseGatt(gatt: BluetoothGatt) {
        runCatching { gatt.disconnect() }
        runCatching { gatt.close() }
    }

    /**
     * Rounds to a whole number. Example: 72.5 gives "73" and 72.4 gives "72".
     */
    private fun Double.roundToText(): String = roundToInt().toString()

    /**
     * Maps each known run status to user text. Unknown statuses show the raw number.
     */
    private fun er2StatusText(runStatus: Int, recordTimeSeconds: Int): String {
        return when (runStatus) {
            ER2_RUN_STATUS_IDLE -> "Ожидаем старт записи на ER2-S."
            ER2_RUN_STATUS_PREPARING -> "ER2-S готовит запись ЭКГ."
            ER2_RUN_STATUS_MEASURING -> "Идёт запись ЭКГ: $recordTimeSeconds с."
            ER2_RUN_STATUS_SAVING ->
                "Минимальная запись сохранена на ER2-S. Можно продолжить или завершить измерение."
            ER2_RUN_STATUS_SAVED -> "ER2-S передал запись ЭКГ в приложение."
            ER2_RUN_STATUS_TOO_SHORT -> "Запись получилась слишком короткой."
            ER2_RUN_STATUS_RETEST -> "ER2-S просит повторить измерение."
            ER2_RUN_STATUS_LEAD_OFF -> "Потерян контакт с электродами."
            else -> "ER2-S прислал статус $runStatus, ждём данные ЭКГ."
        }
    }

    /**
     * Only measuring, saving and saved map to distinct states; idle, preparing, failure and
     * unknown statuses all show as WAITING.
     */
    private fun toDeviceCaptureState(runStatus: Int): MeasurementDeviceCaptureState {
        return when (runStatus) {
            ER2_RUN_STATUS_MEASURING -> MeasurementDeviceCaptureState.RECORDING
            ER2_RUN_STATUS_SAVING -> MeasurementDeviceCaptureState.MINIMUM_READY
            ER2_RUN_STATUS_SAVED -> MeasurementDeviceCaptureState.TRANSFERRED
            else -> MeasurementDeviceCaptureState.WAITING
        }
    }

    /**
     * Adds record time only when above 0 and the average pulse only when known. The notify and
     * realtime-frame counters are always added.
     */
    internal fun er2DebugLiveValues(
        dump: BleSessionDump,
        accumulator: Er2CaptureAccumulator?
    ): List<MeasurementLiveValue> {
        return buildList {
            accumulator?.maxRecordTimeSeconds
                ?.takeIf { it > 0 }
                ?.let {
                    add(
                        MeasurementLiveValue(
                            label = "Запись",
                            value = it.toString(),
                            unit = "с"
                        )
                    )
                }
            accumulator?.averageHeartRate()?.let {
                add(
                    MeasurementLiveValue(
                        label = "Средний",
                        value = it.roundToText(),
                        unit = "уд/мин"
                    )
                )
            }
            add(MeasurementLiveValue(label = "Пакетов", value = dump.notifyCount.toString()))
            add(MeasurementLiveValue(label = "RT", value = dump.realtimeFrameCount.toString()))
        }
    }

    /**
     * Picks the first matching explanation: no notifications at all, then notifications without
     * realtime frames, then under 30 s recorded, then data present but no final status. Dump
     * statistics and the dump location follow.
     */
    internal fun er2TimeoutMessage(
        dump: BleSessionDump,
        dumpPath: String?,
        accumulator: Er2CaptureAccumulator
    ): String {
        return buildString {
            if (dump.notifyCount == 0) {
                append("ER2-S подключился, но приложение не получило BLE notify. ")
                append("Проверь, что запись запущена на устройстве и Bluetooth не разорвал соединение. ")
            } else if (dump.realtimeFrameCount == 0) {
                append("ER2-S присылал служебные BLE-пакеты, но realtime-кадров ЭКГ не было. ")
                append("Запусти запись на устройстве после подключения приложения. ")
            } else if (accumulator.maxRecordTimeSeconds < MIN_RECORD_SECONDS) {
                append("ER2-S не прислал результат: получено только ")
                append(accumulator.maxRecordTimeSeconds)
                append(" с записи. ")
                append("Для сохранения нужно минимум 30 с без отрыва рук от устройства. ")
            } else {
                append("ER2-S присылал realtime-данные ")
                append(accumulator.maxRecordTimeSeconds)
                append(" с, но финальный статус результата не пришёл. ")
                append("Если на устройстве был значок отправки, BLE-дамп поможет увидеть финальный пакет. ")
            }
            append("Статистика: ")
            append(dump.summary())
            append(".")
            appendDumpSuffix(dumpPath, dump)
        }
    }

    /**
     * Prefers the saved dump path. Without one it appends the last six lines of the in-memory
     * snapshot joined by " | ", and nothing when that is blank.
     */
    private fun StringBuilder.appendDumpSuffix(dumpPath: String?, dump: BleSessionDump) {
        if (!dumpPath.isNullOrBlank()) {
            append(" Дамп BLE сохранён: ")
            append(dumpPath)
            append(".")
        } else {
            dump.snapshot().takeIf { it.isNotBlank() }?.let { snapshot ->
                append(" Последние BLE-события: ")
                append(snapshot.lines().takeLast(6).joinToString(" | "))
            }
        }
    }

    /**
     * The low byte as two lowercase hex digits. Example: 3 → "03" and 300 → 300 and 0xff = 44 →
     * "2c".
     */
    private fun Int.toHexByte(): String = ((this) and 0xff).toString(16).padStart(2, '0')

    /**
     * Pairs the scanned device with the name taken from the scan, for use as a fallback model
     * name.
     */
    internal data class ScannedEr2Device(
        val device: BluetoothDevice,
        val advertisedName: String?
    )

    /**
     * Collects data for one capture. It is created fresh in each capture() call and filled only
     * from handleNotify realtime frames.
     */
    internal class Er2CaptureAccumulator {
        // Only readings inside the valid range are stored, so the average ignores dropouts.
        private val heartRates = ArrayList<Int>()
        // Capped at 90 s × 125 Hz = 11250 samples; the oldest are dropped first.
        val samples = ArrayList<Int>()
        // The sum of the counts the frames declare, kept apart from the capped sample list.
        var declaredSamples: Int = 0
            private set
        // The highest record time seen, so one lower frame cannot shorten the reported length.
        var maxRecordTimeSeconds: Int = 0
            private set
        // Stays true once any frame reports poor signal.
        var poorSignalSeen: Boolean = false
            private set

        fun add(realtime: Er2Realtime) {
            maxRecordTimeSeconds = maxOf(maxRecordTimeSeconds, realtime.recordTimeSeconds)
            poorSignalSeen = poorSignalSeen || realtime.poorSignal
            if (realtime.heartRate in MIN_VALID_HEART_RATE..MAX_VALID_HEART_RATE) {
                heartRates += realtime.heartRate
            }
            if (realtime.samples.isNotEmpty()) {
                samples += realtime.samples
                // Removes from the head one at a time. Example: 11200 stored plus 100 new gives
                // 11300, so 50 are removed.
                if (samples.size > MAX_STORED_ECG_SAMPLES) {
                    repeat(samples.size - MAX_STORED_ECG_SAMPLES) {
                        samples.removeAt(0)
                    }
                }
            }
            declaredSamples += realtime.declaredSamples
        }

        // The mean of all valid readings so far, or null when none were valid.
        fun averageHeartRate(): Double? {
            return heartRates.takeIf { it.isNotEmpty() }?.average()
        }

        // The newest 900 samples, about 7.2 s at 125 Hz.
        fun liveSamples(): List<Int> {
            return samples.takeLast(LIVE_ECG_SAMPLES)
        }

        // Data means at least two samples to draw, or any valid pulse reading.
        fun hasMeasurementData(): Boolean {
            return samples.size >= 2 || heartRates.isNotEmpty()
        }

        // Never lower than the maximum already seen; since add() runs first in handleNotify, this
        // equals maxRecordTimeSeconds there.
        fun recordTimeSecondsFor(realtime: Er2Realtime): Int {
            return maxOf(maxRecordTimeSeconds, realtime.recordTimeSeconds)
        }
    }

    /**
     * Final values handed from handleNotify through the deferred to buildDraft. capturedAt is an
     * OffsetDateTime string.
     */
    internal data class LepuEr2Measurement(
        val heartRate: Double,
        val averageHeartRate: Double,
        val poorSignal: Boolean,
        val rSignal: Boolean,
        val batteryPercent: Int,
        val recordTimeSeconds: Int,
        val runStatus: Int,
        val declaredSamples: Int,
        val samples: List<Int>,
        val capturedAt: String,
        val vendor: String?,
        val model: String?,
        val identifier: String?,
        val firmwareVersion: String?,
        val rawFrameHex: String
    )

    companion object {
        /**
         * The scan waits 45 s. The session wait in connectAndPrepare and the measurement wait in
         * capture() each have their own 90 s. Notifications get 5 s and bonding 30 s.
         */
        private const val SCAN_AND_CAPTURE_TIMEOUT_MS = 45_000L
        private const val CONNECT_AND_CAPTURE_TIMEOUT_MS = 90_000L
        private const val NOTIFY_ENABLE_TIMEOUT_MS = 5_000L
        private const val BOND_TIMEOUT_MS = 30_000L
        private const val RECONNECT_AFTER_BOND_DELAY_MS = 900L
        private const val SERVICE_REFRESH_AFTER_BOND_DELAY_MS = 700L
        private const val REALTIME_POLL_INTERVAL_MS = 500L
        /**
         * Compared with Er2Realtime.runStatus; the failure test uses the range
         * TOO_SHORT..LEAD_OFF, so these values must stay consecutive.
         */
        private const val ER2_RUN_STATUS_IDLE = 0
        private const val ER2_RUN_STATUS_PREPARING = 1
        private const val ER2_RUN_STATUS_MEASURING = 2
        private const val ER2_RUN_STATUS_SAVING = 3
        private const val ER2_RUN_STATUS_SAVED = 4
        private const val ER2_RUN_STATUS_TOO_SHORT = 5
        private const val ER2_RUN_STATUS_RETEST = 6
        private const val ER2_RUN_STATUS_LEAD_OFF = 7
        /**
         * Minimum recording length, checked against the longest record time seen.
         */
        private const val MIN_RECORD_SECONDS = 30
        /**
         * Inclusive bounds for a valid pulse reading.
         */
        private const val MIN_VALID_HEART_RATE = 25
        private const val MAX_VALID_HEART_RATE = 220
        /**
         * Used for the live waveform, the analyzer, the payload and the sample cap.
         */
        private const val ECG_SAMPLE_RATE_HZ = 125
        private const val ECG_PAPER_SPEED_MM_S = 25
        private const val ECG_PAPER_GAIN_MM_MV = 10
        /**
         * Written into every draft as parserVersion.
         */
        private const val PARSER_VERSION = "android-lepu-er2-2"
        /**
         * Joins analyzer suspicions into one payload string.
         */
        private const val ECG_REPORT_ITEM_SEPARATOR = "||"
        private const val LIVE_ECG_SAMPLES = 900
        private const val MAX_STORED_ECG_SAMPLES = 90 * ECG_SAMPLE_RATE_HZ
        /**
         * Passed to the analyzer as millivolts per unit and copied into the payload as mv_scale.
         */
        private const val ECG_MV_SCALE = 0.002467221723942598
        /**
         * Matched as substrings of lowercased names, so short hints such as "ecg" or "er1" also
         * match any longer name that contains them.
         */
        private val ER2_NAME_HINTS = setOf(
            "lepu",
            "viatom",
            "wellue",
            "er1",
            "er2",
            "er2-s",
            "er3",
            "ecg",
            "checkme",
            "duoek",
            "duo ek",
            "duo-ek"
        )
        /**
         * Matched only by exact equality after trim and lowercase, and consulted only for the
         * pulse-oximetry slot.
         */
        private val LEGACY_ER2_SLOT_NAMES = setOf(
            "пульсоксиметр",
            "устройство",
            "без имени",
            "unknown"
        )
    }
}
