/*
 * Backs the measurement details screen: it loads the metric's screen from the repository, follows
 * the preferred BLE device for that screen's slot, drives a prepare, capture and save cycle
 * through the capture gateway, and loads single past sessions. All UI data lives in one
 * MutableStateFlow, changed only through copy inside update, while the prepared session and the
 * attempt counter are plain fields beside it. Calls must come in order: onAddMeasurement prepares
 * a session, onStartMeasurement needs that session and turns it into a pendingDraft, and
 * onSaveCapturedMeasurement sends the draft and reloads the screen. The session is closed before
 * each new prepare, after every capture outcome, on back when idle and in onCleared.
 */
package com.bralatix.healthbag.feature.measurements

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.bralatix.healthbag.core.common.Resource
import com.bralatix.healthbag.data.measurements.CapturedMeasurementDraft
import com.bralatix.healthbag.data.measurements.MeasurementCaptureGateway
import com.bralatix.healthbag.data.measurements.MeasurementCaptureRequest
import com.bralatix.healthbag.data.measurements.MeasurementConnectionStatus
import com.bralatix.healthbag.data.measurements.MeasurementConnectionStep
import com.bralatix.healthbag.data.measurements.MeasurementRepository
import com.bralatix.healthbag.data.measurements.MeasurementScreenDto
import com.bralatix.healthbag.data.measurements.PreparedMeasurementSession
import com.bralatix.healthbag.data.measurements.ble.PreferredBleDevice
import com.bralatix.healthbag.data.measurements.ble.PreferredBleDeviceStore
import com.bralatix.healthbag.data.measurements.ble.PreferredBleSlot
import com.bralatix.healthbag.data.measurements.ble.isBloodPressureMetric
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Serves as both the progress length and the capture timeout: the start loop runs at most 90
 * one-second ticks, and a capture still running after them is cancelled.
 */
private const val MEASUREMENT_CAPTURE_DURATION_SECONDS = 90

class MeasurementDetailsViewModel(
    private val groupId: Int,
    private val primaryMetricId: Int,
    private val repository: MeasurementRepository,
    private val captureGateway: MeasurementCaptureGateway,
    private val preferredBleDeviceStore: PreferredBleDeviceStore,
) : ViewModel() {
    /**
     * Starts from the default UI state with only the two ids filled in; the scale and anchor
     * defaults also come from there and are reused by load.
     */
    private val _uiState = MutableStateFlow(MeasurementDetailsUiState(groupId = groupId, primaryMetricId = primaryMetricId))
    val uiState: StateFlow<MeasurementDetailsUiState> = _uiState.asStateFlow()

    /**
     * Set only when prepare succeeds and read by onStartMeasurement, where null makes starting a
     * no-op. A disconnect or error status outside capture drops the reference, and
     * releasePreparedSession closes and clears it.
     */
    private var preparedSession: PreparedMeasurementSession? = null

    /**
     * Counts connection attempts: onAddMeasurement and onConnectionBack raise it, and each prepare
     * status callback compares it with the id captured when its attempt began, so statuses from
     * older attempts are dropped.
     */
    private var connectionRequestId: Long = 0L

    /**
     * The collectors start before the first load, but until load sets preferredBleSlot their
     * emissions leave the state unchanged; load then reads the current device directly with get.
     */
    init {
        observePreferredBleDevices()
        load()
    }

    /**
     * One collector per slot, each on its own coroutine in viewModelScope, so all of them stop
     * when the view model is cleared.
     */
    private fun observePreferredBleDevices() {
        viewModelScope.launch {
            preferredBleDeviceStore.bloodPressureDevice.collect { device ->
                updatePreferredDeviceForSlot(PreferredBleSlot.BLOOD_PRESSURE, device)
            }
        }
        viewModelScope.launch {
            preferredBleDeviceStore.pulseOximeterDevice.collect { device ->
                updatePreferredDeviceForSlot(PreferredBleSlot.PULSE_OXIMETER, device)
            }
        }
        viewModelScope.launch {
            preferredBleDeviceStore.ecgDevice.collect { device ->
                updatePreferredDeviceForSlot(PreferredBleSlot.ECG, device)
            }
        }
    }

    /**
     * Applies a device only to the slot the current screen uses. Example: on an ECG screen a new
     * blood pressure device is ignored, while a new ECG device replaces preferredBleDevice and a
     * null ECG device clears it.
     */
    private fun updatePreferredDeviceForSlot(slot: PreferredBleSlot, device: PreferredBleDevice?) {
        _uiState.update { state ->
            if (state.preferredBleSlot == slot) {
                state.copy(preferredBleDevice = device)
            } else {
                state
            }
        }
    }

    /**
     * The defaults reuse the current scale and anchor, so a plain reload keeps the chosen period.
     * Error and save message are cleared first; on failure the previous screen stays in state next
     * to the new error.
     */
    fun load(scale: String = _uiState.value.scale, anchor: String = _uiState.value.anchor) {
        viewModelScope.launch {
            _uiState.update {
                it.copy(isLoading = true, error = null, saveMessage = null, scale = scale, anchor = anchor)
            }

            when (
                val result = repository.loadScreen(
                    groupId,
                    primaryMetricId,
                    scale = scale,
                    anchor = anchor,
                )
            ) {
                is Resource.Success -> {
                    // A null config means a screen without BLE capture, so both slot and
                    // preferredBleDevice become null.
                    val bleConfig = resolveMeasurementBleUiConfig(result.data)
                    val slot = bleConfig?.slot
                    if (slot != null) {
                        // Set only for BLE screens; a non-BLE screen leaves the store's active
                        // picker slot as it was.
                        preferredBleDeviceStore.setActivePickerSlot(slot)
                    }

                    // The device here is a one-off read from the store; later changes arrive
                    // through the collectors started in init.
                    _uiState.update { state ->
                        state.copy(
                            isLoading = false,
                            screen = result.data,
                            preferredBleSlot = slot,
                            preferredBleDevice = slot?.let(preferredBleDeviceStore::get),
                            error = null,
                        )
                    }
                }
                is Resource.Error -> {
                    _uiState.update {
                        it.copy(isLoading = false, error = result.message)
                    }
                }
                // A Loading result changes nothing, so isLoading stays true.
                Resource.Loading -> Unit
            }
        }
    }

    /**
     * Reloads with the new scale and the current anchor.
     */
    fun onScaleSelected(scale: String) {
        load(scale = scale)
    }

    /**
     * Needs a loaded screen and is ignored while preparing, capturing or saving. A dialog that is
     * already ready to start does not block it, so calling again drops that session and prepares a
     * new one.
     */
    fun onAddMeasurement() {
        val screen = _uiState.value.screen ?: return
        if (
            _uiState.value.isPreparingConnection ||
            _uiState.value.isCapturing ||
            _uiState.value.isSavingCapturedMeasurement
        ) {
            return
        }

        // Raised synchronously, before the coroutine starts, so any callback still arriving from
        // the previous attempt already sees a newer id.
        val requestId = ++connectionRequestId

        // Closes any earlier session, so at most one prepared session is held at a time.
        releasePreparedSession()

        viewModelScope.launch {
            // Opens the dialog in its preparing state and clears pendingDraft, which discards a
            // capture that was not saved.
            _uiState.update {
                it.copy(
                    isConnectionDialogVisible = true,
                    isPreparingConnection = true,
                    connectionReadyToStart = false,
                    pendingDraft = null,
                    captureElapsedSeconds = 0,
                    connectionTitle = "Подготовка подключения",
                    connectionDetail = "Инициализируем соединение с устройством",
                    error = null,
                    saveMessage = null,
                )
            }

            // prepare reports progress through onStatus and returns a Result: success stores the
            // session, failure closes anything held and keeps the dialog open with a readable
            // message, shown both as its detail and as the screen error.
            captureGateway.prepare(
                groupId,
                primaryMetricId,
                screen = screen,
                onStatus = { status ->
                    // Statuses from an abandoned connection attempt are ignored
                    if (requestId != connectionRequestId) return@prepare

                    applyConnectionStatus(status)
                },
            ).fold(
                onSuccess = { prepared ->
                    preparedSession = prepared
                    // A prepared session is ready to capture, whether or not its driver reported
                    // a READY step on the way.
                    _uiState.update { it.copy(isPreparingConnection = false, connectionReadyToStart = true) }
                },
                onFailure = { throwable ->
                    val message = humanizeCaptureError(throwable)

                    releasePreparedSession()
                    _uiState.update {
                        it.copy(
                            isConnectionDialogVisible = true,
                            isPreparingConnection = false,
                            connectionReadyToStart = false,
                            connectionTitle = "Не удалось подключиться",
                            connectionDetail = message,
                            error = message,
                        )
                    }
                },
            )
        }
    }

    /**
     * A retry is a full new attempt: it raises the id, closes the old session and prepares again.
     */
    fun onRetryConnection() {
        onAddMeasurement()
    }

    /**
     * Works in two modes. During capture a step only changes the title, and live data merge into
     * the previous values: an empty liveValues list or a null waveform, recorded time or capture
     * state keeps what was there. Outside capture each step sets the dialog flags and replaces
     * live data outright, so a null waveform clears it.
     */
    private fun applyConnectionStatus(status: MeasurementConnectionStatus) {
        _uiState.update { state ->
            if (state.isCapturing) {
                // isCaptureProgressStarted latches and, once true, stays true. Example on a blood
                // pressure screen: a status whose only value is a pulse gives !(true && true),
                // which is false, so the timer stays idle; a later status with a systolic label
                // makes it true. On any other screen the expression is true, matching the value
                // set at start.
                state.copy(
                    // Blood pressure progress starts only once the cuff reports pressure
                    isCaptureProgressStarted = state.isCaptureProgressStarted ||
                        !(state.screen?.isBloodPressureMetric() == true && !status.hasCuffPressureValue()),
                    connectionTitle = when (status.step) {
                        // ERROR keeps the device's own title, while DISCONNECTED and all other
                        // steps get fixed titles.
                        MeasurementConnectionStep.ERROR -> status.title
                        MeasurementConnectionStep.DISCONNECTED -> "Связи нет"
                        else -> "Измерение"
                    },
                    connectionDetail = status.detail,
                    liveValues = status.liveValues.ifEmpty { state.liveValues },
                    liveWaveform = status.liveWaveform ?: state.liveWaveform,
                    deviceRecordedSeconds = status.deviceRecordedSeconds ?: state.deviceRecordedSeconds,
                    deviceCaptureState = status.deviceCaptureState ?: state.deviceCaptureState,
                )
            } else {
                // This when lists every step with no else and is used as a value, so a new step
                // value has to be handled here before the code compiles.
                when (status.step) {
                    MeasurementConnectionStep.DISCONNECTED,
                    MeasurementConnectionStep.ERROR -> {
                        // Dropping the reference makes onStartMeasurement return early until a new
                        // attempt prepares a session.
                        preparedSession = null
                        // The error falls back to the status title when the status has no detail.
                        state.copy(
                            isConnectionDialogVisible = true,
                            isPreparingConnection = false,
                            connectionReadyToStart = false,
                            connectionTitle = if (status.step == MeasurementConnectionStep.DISCONNECTED) {
                                "Связи нет"
                            } else {
                                status.title
                            },
                            connectionDetail = status.detail,
                            error = status.detail ?: status.title,
                            liveValues = status.liveValues,
                            liveWaveform = status.liveWaveform,
                        )
                    }
                    // Before prepare returns, preparedSession is null, so these steps show the
                    // dialog as still preparing.
                    MeasurementConnectionStep.SEARCHING,
                    MeasurementConnectionStep.CONNECTING,
                    MeasurementConnectionStep.DISCOVERING_SERVICES -> {
                        // A device may report on after its session was prepared (the pulse
                        // oximeter already counts readings); the prepared session stays startable.
                        state.copy(
                            isConnectionDialogVisible = true,
                            isPreparingConnection = preparedSession == null,
                            connectionReadyToStart = preparedSession != null,
                            connectionTitle = status.title,
                            connectionDetail = status.detail,
                            error = null,
                            liveValues = status.liveValues,
                            liveWaveform = status.liveWaveform,
                        )
                    }
                    // READY marks the dialog startable even if prepare has not returned yet;
                    // onStartMeasurement still returns early until preparedSession is set.
                    MeasurementConnectionStep.READY -> {
                        state.copy(
                            isConnectionDialogVisible = true,
                            isPreparingConnection = false,
                            connectionReadyToStart = true,
                            connectionTitle = status.title,
                            connectionDetail = status.detail,
                            error = null,
                            liveValues = status.liveValues,
                            liveWaveform = status.liveWaveform,
                        )
                    }
                }
            }
        }
    }

    /**
     * The id is raised before the busy check, so even during capture or saving the current
     * attempt's status callbacks are dropped from then on. The dialog is closed and the session
     * released only when neither is running; pendingDraft is kept.
     */
    fun onConnectionBack() {
        connectionRequestId += 1
        if (_uiState.value.isCapturing || _uiState.value.isSavingCapturedMeasurement) return

        releasePreparedSession()
        _uiState.update {
            it.copy(
                isConnectionDialogVisible = false,
                isPreparingConnection = false,
                connectionReadyToStart = false,
                isCaptureProgressStarted = false,
                connectionTitle = "Подготовка подключения",
                connectionDetail = null,
                error = null,
                liveValues = emptyList(),
                liveWaveform = null,
            )
        }
    }

    /**
     * Runs one capture on the prepared session. A child job puts the Result of session.capture()
     * into a CompletableDeferred while this coroutine ticks once per second for up to
     * MEASUREMENT_CAPTURE_DURATION_SECONDS. The outcome is an early failure, a timeout that
     * cancels the child, or a draft kept in pendingDraft for saving. The session is released in
     * each outcome, so one prepare serves exactly one capture.
     */
    fun onStartMeasurement() {
        val session = preparedSession ?: return
        val screen = _uiState.value.screen ?: return
        if (
            _uiState.value.isPreparingConnection ||
            _uiState.value.isCapturing ||
            _uiState.value.isSavingCapturedMeasurement
        ) {
            return
        }

        viewModelScope.launch {
            // On screens other than blood pressure, progress counts from the first tick; blood
            // pressure waits for cuff pressure, which applyConnectionStatus detects.
            val requiresDeviceStop = !screen.isBloodPressureMetric()
            val captureDurationSeconds = MEASUREMENT_CAPTURE_DURATION_SECONDS
            // The dialog closes during capture, and all live and device fields are reset so values
            // from the connection phase do not carry over.
            _uiState.update {
                it.copy(
                    isConnectionDialogVisible = false,
                    isCapturing = true,
                    isCaptureProgressStarted = requiresDeviceStop,
                    captureDurationSeconds = captureDurationSeconds,
                    captureElapsedSeconds = 0,
                    connectionTitle = "Измерение",
                    connectionDetail = if (screen.isBloodPressureMetric()) {
                        "Ждём первый пакет давления от манжеты"
                    } else {
                        "Ожидаем первые данные устройства"
                    },
                    liveValues = emptyList(),
                    liveWaveform = null,
                    deviceCaptureState = null,
                    deviceRecordedSeconds = null,
                    error = null,
                    saveMessage = null,
                )
            }

            // Lets the tick loop poll isCompleted each second instead of suspending until the
            // capture ends.
            val captureDeferred = CompletableDeferred<Result<CapturedMeasurementDraft>>()
            // Launched inside this coroutine, so it is a child: it is cancelled at timeout and
            // also when viewModelScope is cancelled.
            val captureJob = launch {
                // A thrown exception becomes a failed capture result
                val result = runCatching { session.capture() }.getOrElse { Result.failure(it) }
                if (!captureDeferred.isCompleted) {
                    captureDeferred.complete(result)
                }
            }

            // Tick the progress once per second until the capture finishes or the time runs out
            for (tick in 1..captureDurationSeconds) {
                // The delay comes first, so a finished capture is noticed only at the next whole
                // second: one that ends at 2.3 s is picked up after the third tick.
                delay(1000)
                // Elapsed time grows only once progress has started, but the loop counts every
                // tick, so the timeout is wall time. Example: if the cuff first reports pressure
                // at 10 s, elapsed reaches about 80 when the 90 ticks run out; coerceAtMost keeps
                // it at or below 90.
                _uiState.update { state ->
                    if (!state.isCaptureProgressStarted) return@update state

                    state.copy(
                        captureElapsedSeconds = (state.captureElapsedSeconds + 1)
                            .coerceAtMost(captureDurationSeconds),
                    )
                }
                if (captureDeferred.isCompleted) {
                    val earlyResult = captureDeferred.await()
                    // An early failure ends the capture here: the session is closed and the
                    // capture state reset, the dialog stays closed and only the humanized error is
                    // shown.
                    if (earlyResult.isFailure) {
                        val message = humanizeCaptureError(earlyResult.exceptionOrNull())
                        releasePreparedSession()
                        _uiState.update {
                            it.copy(
                                isPreparingConnection = false,
                                connectionReadyToStart = false,
                                isCapturing = false,
                                captureElapsedSeconds = 0,
                                isCaptureProgressStarted = false,
                                liveValues = emptyList(),
                                liveWaveform = null,
                                error = message,
                            )
                        }
                        return@launch
                    }
                    // A successful capture leaves the loop, and the draft is read below.
                    break
                }
            }

            // The capture is still running after all ticks, so the child is cancelled first and
            // the session closed after. humanizeCaptureError(null) has no message to check and
            // falls through to the blood pressure or the generic no-data text.
            if (!captureDeferred.isCompleted) {
                captureJob.cancel()

                releasePreparedSession()

                _uiState.update {
                    it.copy(
                        isPreparingConnection = false,
                        connectionReadyToStart = false,
                        isCapturing = false,
                        captureElapsedSeconds = 0,
                        isCaptureProgressStarted = false,
                        liveValues = emptyList(),
                        liveWaveform = null,
                        error = humanizeCaptureError(null),
                    )
                }
                return@launch
            }

            // A failure reaching this point is handled like the early failure above, except that
            // isPreparingConnection is left as it was.
            val draft = captureDeferred.await().getOrElse { throwable ->
                val message = humanizeCaptureError(throwable)
                releasePreparedSession()
                _uiState.update {
                    it.copy(
                        connectionReadyToStart = false,
                        isCapturing = false,
                        captureElapsedSeconds = 0,
                        isCaptureProgressStarted = false,
                        liveValues = emptyList(),
                        liveWaveform = null,
                        error = message,
                    )
                }
                return@launch
            }

            // On success, elapsed is set to the full duration and progress is marked started so
            // the bar shows complete; the draft waits in pendingDraft for save or repeat.
            releasePreparedSession()
            _uiState.update {
                it.copy(
                    connectionReadyToStart = false,
                    isCapturing = false,
                    pendingDraft = draft,
                    captureElapsedSeconds = captureDurationSeconds,
                    isCaptureProgressStarted = true,
                    liveValues = emptyList(),
                    liveWaveform = null,
                    saveMessage = "Измерение завершено. Проверь результат и нажми «Сохранить» или повтори замер.",
                )
            }
        }
    }

    /**
     * Repeating starts a fresh attempt, which clears pendingDraft and discards the unsaved result.
     */
    fun onRepeatMeasurement() {
        onAddMeasurement()
    }

    /**
     * A tap while another session is loading is dropped, not queued. The chosen id is set at once
     * and the old details cleared; on error the selection is reset and the message goes to error.
     */
    fun onMeasurementSelected(sessionId: Int) {
        if (_uiState.value.isLoadingSelectedMeasurement) return

        viewModelScope.launch {
            _uiState.update {
                it.copy(
                    isLoadingSelectedMeasurement = true,
                    selectedMeasurementSessionId = sessionId,
                    selectedMeasurement = null,
                    error = null,
                )
            }

            when (val result = repository.loadSession(sessionId)) {
                is Resource.Success -> {
                    _uiState.update {
                        it.copy(
                            isLoadingSelectedMeasurement = false,
                            selectedMeasurement = result.data,
                        )
                    }
                }
                is Resource.Error -> {
                    _uiState.update {
                        it.copy(
                            isLoadingSelectedMeasurement = false,
                            selectedMeasurementSessionId = null,
                            selectedMeasurement = null,
                            error = result.message,
                        )
                    }
                }
                Resource.Loading -> Unit
            }
        }
    }

    /**
     * Clears the selected session, its details and the loading flag.
     */
    fun onMeasurementDetailsDismissed() {
        _uiState.update {
            it.copy(
                selectedMeasurementSessionId = null,
                selectedMeasurement = null,
                isLoadingSelectedMeasurement = false,
            )
        }
    }

    /**
     * Needs a screen and a pendingDraft, and is blocked during capture or another save. The
     * draft's fields are copied into the request, with source fixed to mobile_app.
     */
    fun onSaveCapturedMeasurement() {
        val screen = _uiState.value.screen ?: return
        val draft = _uiState.value.pendingDraft ?: return
        if (_uiState.value.isCapturing || _uiState.value.isSavingCapturedMeasurement) return

        viewModelScope.launch {
            _uiState.update {
                it.copy(
                    isSavingCapturedMeasurement = true,
                    error = null,
                    saveMessage = null,
                )
            }

            when (
                val result = repository.captureMeasurement(
                    groupId = groupId,
                    request = MeasurementCaptureRequest(
                        primaryMetricId,
                        capturedAt = draft.capturedAt,
                        source = "mobile_app",
                        externalSessionId = draft.externalSessionId,
                        deviceVendor = draft.deviceVendor,
                        deviceModel = draft.deviceModel,
                        deviceIdentifier = draft.deviceIdentifier,
                        firmwareVersion = draft.firmwareVersion,
                        parserVersion = draft.parserVersion,
                        parsingStatus = draft.parsingStatus,
                        rawPayload = draft.rawPayload,
                        mobileParsedPayload = draft.mobileParsedPayload,
                        values = draft.values,
                    ),
                )
            ) {
                is Resource.Success -> {
                    // A true result picks the message for a measurement kept locally until the
                    // network is back; false picks the plain saved message.
                    val successMessage = if (result.data) {
                        "Измерение сохранено локально и будет отправлено при появлении сети."
                    } else {
                        "Измерение сохранено."
                    }

                    // refreshAfterSuccessfulSave clears isSavingCapturedMeasurement on both of its
                    // result paths.
                    refreshAfterSuccessfulSave(screen, successMessage)
                }
                is Resource.Error -> {
                    // pendingDraft is kept, so save can be pressed again.
                    _uiState.update {
                        it.copy(
                            isSavingCapturedMeasurement = false,
                            error = result.message,
                        )
                    }
                }
                // Loading leaves isSavingCapturedMeasurement true, so later saves return early.
                Resource.Loading -> Unit
            }
        }
    }

    /**
     * Reloads with the current scale and anchor. On success it repeats load's slot handling and
     * clears the draft, the dialog and the progress; both result paths show successMessage.
     */
    private suspend fun refreshAfterSuccessfulSave(screen: MeasurementScreenDto, successMessage: String) {
        when (val reload = repository.loadScreen(groupId, primaryMetricId, scale = _uiState.value.scale, anchor = _uiState.value.anchor)) {
            is Resource.Success -> {
                val bleConfigAfterSave = resolveMeasurementBleUiConfig(reload.data)
                val slotAfterSave = bleConfigAfterSave?.slot
                if (slotAfterSave != null) {
                    preferredBleDeviceStore.setActivePickerSlot(slotAfterSave)
                }

                _uiState.update { state ->
                    state.copy(
                        isLoading = false,
                        isPreparingConnection = false,
                        connectionReadyToStart = false,
                        isConnectionDialogVisible = false,
                        isSavingCapturedMeasurement = false,
                        screen = reload.data,
                        preferredBleSlot = slotAfterSave,
                        preferredBleDevice = slotAfterSave?.let(preferredBleDeviceStore::get),
                        pendingDraft = null,
                        captureElapsedSeconds = 0,
                        isCaptureProgressStarted = false,
                        error = null,
                        saveMessage = successMessage,
                    )
                }
            }
            is Resource.Error -> {
                // The measurement is saved; keep showing the previous screen data
                _uiState.update {
                    it.copy(
                        isLoading = false,
                        isPreparingConnection = false,
                        connectionReadyToStart = false,
                        isConnectionDialogVisible = false,
                        isSavingCapturedMeasurement = false,
                        screen = screen,
                        pendingDraft = null,
                        captureElapsedSeconds = 0,
                        isCaptureProgressStarted = false,
                        error = null,
                        saveMessage = successMessage,
                    )
                }
            }
            // Loading changes nothing, so isSavingCapturedMeasurement stays true.
            Resource.Loading -> Unit
        }
    }

    /**
     * Closes and clears the held session; when none is held, nothing happens.
     */
    private fun releasePreparedSession() {
        preparedSession?.close()
        preparedSession = null
    }

    /**
     * Checks in order: a timeout message or TimeoutCancellationException, then a scan failure,
     * then any other non-blank message shown as is, and last a fallback for a null or blank
     * message. Example: a message such as "Timed out waiting" on a blood pressure screen gives the
     * tonometer Bluetooth tip, and a blank message gives the same text.
     */
    private fun humanizeCaptureError(error: Throwable?): String {
        val rawMessage = error?.message.orEmpty()
        // Reads the screen that is in state now, not the one the capture started with.
        val isBloodPressureSession = _uiState.value.screen?.isBloodPressureMetric() == true
        return when {
            rawMessage.contains("Timed out", ignoreCase = true) ||
                rawMessage.contains("timeout", ignoreCase = true) ||
                error is TimeoutCancellationException -> {
                if (isBloodPressureSession) {
                    "Устройство подключилось, но не прислало данные измерения. Включи на тонометре BP2A режим Bluetooth: быстро нажми две кнопки вместе, дождись значка Bluetooth, затем повтори подключение и запусти измерение."
                } else {
                    "Устройство подключилось, но не прислало данные измерения. Проверь режим передачи данных на устройстве, повтори подключение и запусти измерение ещё раз."
                }
            }
            rawMessage.contains("BLE scan failed", ignoreCase = true) -> {
                "Не удалось выполнить поиск BLE-устройств. Проверь Bluetooth и разрешения приложения, затем повтори попытку."
            }
            rawMessage.isNotBlank() -> rawMessage
            isBloodPressureSession -> {
                "Устройство подключилось, но не прислало данные измерения. Включи на тонометре BP2A режим Bluetooth: быстро нажми две кнопки вместе, дождись значка Bluetooth, затем повтори подключение и запусти измерение."
            }
            else -> {
                "Устройство подключилось, но не прислало данные измерения. Проверь режим передачи данных на устройстве, повтори подключение и запусти измерение ещё раз."
            }
        }
    }

    /**
     * True when any live value label, lowercased, contains the Russian stem for pressure or starts
     * with the stems for systolic or diastolic; for example "Систолическое" becomes
     * "систолическое" and matches.
     */
    private fun MeasurementConnectionStatus.hasCuffPressureValue(): Boolean {
        return liveValues.any { value ->
            val label = value.label.lowercase()
            label.contains("давлен") ||
                label.startsWith("сист") ||
                label.startsWith("диаст")
        }
    }

    /**
     * Closes any session still held when the view model is cleared.
     */
    override fun onCleared() {
        releasePreparedSession()
        super.onCleared()
    }

    companion object {
        /**
         * Ignores modelClass and builds this view model for every request, which is why the cast
         * is unchecked.
         */
        fun factory(
            groupId: Int,
            primaryMetricId: Int,
            repository: MeasurementRepository,
            captureGateway: MeasurementCaptureGateway,
            preferredBleDeviceStore: PreferredBleDeviceStore,
        ): ViewModelProvider.Factory = object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T {
                return MeasurementDetailsViewModel(
                    groupId = groupId,
                    primaryMetricId = primaryMetricId,
                    repository = repository,
                    captureGateway = captureGateway,
                    preferredBleDeviceStore = preferredBleDeviceStore,
                ) as T
            }
        }
    }
}
