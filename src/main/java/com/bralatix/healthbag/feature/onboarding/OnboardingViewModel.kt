/*
 * Drives patient onboarding. On creation it asks the backend's home data whether to finish at
 * once, show devices or show the anamnesis, and it falls back to loading devices directly when
 * that data gives no usable answer. Device rows come from the repository; a locally remembered BLE
 * device marks the first pending row as connected. Anamnesis answers are kept as string-based
 * drafts per question id, validated one page at a time and then all together before a single
 * submit call. All state lives in one MutableStateFlow that every action replaces with a copy, and
 * the screen also calls currentQuestionsPage and pagesCount directly.
 */
package com.bralatix.healthbag.feature.onboarding

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.bralatix.healthbag.core.common.Resource
import com.bralatix.healthbag.data.measurements.ble.PreferredBleDeviceStore
import com.bralatix.healthbag.data.profile.AnamnesisQuestionnaireDto
import com.bralatix.healthbag.data.profile.OnboardingRepository
import com.bralatix.healthbag.data.profile.PatientDeviceDto
import com.bralatix.healthbag.data.profile.PatientProfileHomeOnboardingDto
import com.bralatix.healthbag.data.profile.QuestionnaireAnswerUpsertDto
import com.bralatix.healthbag.data.profile.QuestionnaireQuestionDto
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * With 7 questions the pages hold 3, 3 and 1 questions.
 */
private const val QUESTIONS_PER_PAGE = 3

class OnboardingViewModel(
    private val repository: OnboardingRepository,
    private val preferredBleDeviceStore: PreferredBleDeviceStore,
) : ViewModel() {

    private val _uiState = MutableStateFlow(OnboardingUiState())
    val uiState: StateFlow<OnboardingUiState> = _uiState.asStateFlow()

    init {
        bootstrap()
    }

    /**
     * This is public so it can be run again. Each run starts from a fresh state.
     */
    fun bootstrap() {
        viewModelScope.launch {
            // The whole state is replaced rather than copied, so a rerun drops drafts, devices and
            // any error message.
            _uiState.value = OnboardingUiState(isLoading = true, step = OnboardingStep.LOADING)
            // A failed home load is not shown to the user; it falls back to the route that uses no
            // backend guidance.
            when (val homeResult = repository.loadHome()) {
                is Resource.Success -> {
                    val onboarding = homeResult.data.onboarding
                    if (onboarding == null) {
                        bootstrapWithoutBackendOnboarding()
                    } else {
                        handleBackendOnboarding(onboarding)
                    }
                }

                is Resource.Error -> bootstrapWithoutBackendOnboarding()
                Resource.Loading -> Unit
            }
        }
    }

    private suspend fun handleBackendOnboarding(onboarding: PatientProfileHomeOnboardingDto) {
        // Either flag ends onboarding at once, regardless of the other values in nextStep.
        if (onboarding.canEnterApp || onboarding.nextStep == "app") {
            _uiState.value = _uiState.value.copy(
                isLoading = false,
                step = OnboardingStep.DONE,
                errorMessage = null,
            )
            return
        }

        // nextStep is compared as an exact string. Any other value is handled as if the onboarding
        // block were missing.
        when (onboarding.nextStep) {
            "devices" -> loadDevicesStep()
            "anamnesis" -> loadAnamnesisStep()
            else -> bootstrapWithoutBackendOnboarding()
        }
    }

    /**
     * Shows devices only if a pending one remains after mapping; otherwise it goes straight to the
     * anamnesis. A failed device load also moves on to the anamnesis without any message.
     */
    private suspend fun bootstrapWithoutBackendOnboarding() {
        when (val result = repository.loadDevices()) {
            is Resource.Success -> {
                val devices = mapDevicesForUi(result.data)
                if (devices.any { it.status == DeviceResolutionStatus.PENDING }) {
                    // The any check above guarantees that indexOfFirst finds a match, so the index
                    // here is never -1.
                    _uiState.value = _uiState.value.copy(
                        isLoading = false,
                        step = OnboardingStep.DEVICES,
                        devices = devices,
                        currentDeviceIndex = devices.indexOfFirst { it.status == DeviceResolutionStatus.PENDING },
                        errorMessage = null,
                    )
                } else {
                    loadAnamnesisStep()
                }
            }

            is Resource.Error -> loadAnamnesisStep()
            Resource.Loading -> Unit
        }
    }

    /**
     * Unlike the fallback route, this always stays on DEVICES, even when nothing is pending or the
     * load fails.
     */
    private suspend fun loadDevicesStep() {
        when (val result = repository.loadDevices()) {
            is Resource.Success -> {
                val devices = mapDevicesForUi(result.data)
                val firstPending = devices.indexOfFirst { it.status == DeviceResolutionStatus.PENDING }
                // When no device is pending, firstPending is -1 and coerceAtLeast turns it into 0.
                _uiState.value = _uiState.value.copy(
                    isLoading = false,
                    step = OnboardingStep.DEVICES,
                    devices = devices,
                    currentDeviceIndex = firstPending.coerceAtLeast(0),
                    errorMessage = null,
                )
            }

            is Resource.Error -> {
                // The list is emptied and the message shown; currentDeviceIndex keeps its previous
                // value.
                _uiState.value = _uiState.value.copy(
                    isLoading = false,
                    step = OnboardingStep.DEVICES,
                    devices = emptyList(),
                    errorMessage = result.message,
                )
            }

            Resource.Loading -> Unit
        }
    }

    /**
     * A device starts as connected only when isVerified is true. The preferred-BLE rule can then
     * mark one more row. For example, [verified, unverified, unverified] with a stored pulse
     * oximeter gives [CONNECTED, CONNECTED, PENDING].
     */
    private fun mapDevicesForUi(rawDevices: List<PatientDeviceDto>): List<DeviceOnboardingItemUi> {
        val mapped = rawDevices.map { device ->
            device.toOnboardingItem(isConnected = device.isVerified)
        }
        val hasPreferredBleDevice = hasAnyPreferredBleDevice()
        return applyPreferredBleSelection(
            devices = mapped,
            hasPreferredBleDevice = hasPreferredBleDevice,
        )
    }

    /**
     * Any one of the three stored slots is enough. The values are read once at each mapping, and
     * the store is not observed between mappings.
     */
    private fun hasAnyPreferredBleDevice(): Boolean {
        return preferredBleDeviceStore.bloodPressureDevice.value != null ||
            preferredBleDeviceStore.pulseOximeterDevice.value != null ||
            preferredBleDeviceStore.ecgDevice.value != null
    }

    // A locally remembered BLE device counts as connecting the first pending device.
    private fun applyPreferredBleSelection(
        devices: List<DeviceOnboardingItemUi>,
        hasPreferredBleDevice: Boolean,
    ): List<DeviceOnboardingItemUi> {
        if (!hasPreferredBleDevice) return devices
        // Only one row changes, however many BLE devices are stored.
        val firstPendingIndex = devices.indexOfFirst { it.status == DeviceResolutionStatus.PENDING }
        if (firstPendingIndex < 0) return devices
        return devices.mapIndexed { index, item ->
            if (index == firstPendingIndex) {
                item.copy(status = DeviceResolutionStatus.CONNECTED)
            } else {
                item
            }
        }
    }

    /**
     * Loads the questionnaire and pre-fills a draft for every question from the answers already
     * saved on the server.
     */
    private suspend fun loadAnamnesisStep() {
        when (val result = repository.loadAnamnesis()) {
            is Resource.Success -> {
                val questionnaire = result.data
                // A questionnaire that is already completed jumps straight to DONE, even though
                // its drafts are still filled in.
                val completed = isAnamnesisCompleted(questionnaire)
                // The sections are flattened in order. This order is the paging order that every
                // page calculation relies on.
                val allQuestions = questionnaire.sections.flatMap { it.questions }
                // associate keeps the last entry when question ids repeat. Missing parts of an
                // answer become null or empty values, so every question ends up with a draft.
                val answers = allQuestions.associate { question ->
                    val existing = question.answer
                    question.id to QuestionDraftUi(
                        booleanValue = existing?.booleanValue,
                        textValue = existing?.textValue.orEmpty(),
                        numberValue = existing?.numberValue?.toString().orEmpty(),
                        dateValue = existing?.dateValue.orEmpty(),
                        selectedOptions = existing?.selectedOptions?.toSet().orEmpty(),
                    )
                }
                _uiState.value = _uiState.value.copy(
                    isLoading = false,
                    step = if (completed) OnboardingStep.DONE else OnboardingStep.ANAMNESIS,
                    anamnesis = questionnaire,
                    answers = answers,
                    anamnesisPageIndex = 0,
                    validationErrors = emptyMap(),
                    errorMessage = null,
                )
            }

            is Resource.Error -> {
                // On error the step still switches to ANAMNESIS, but anamnesis may be null, in
                // which case the screen shows the fallback title and no questions.
                _uiState.value = _uiState.value.copy(
                    isLoading = false,
                    step = OnboardingStep.ANAMNESIS,
                    errorMessage = result.message,
                )
            }

            Resource.Loading -> Unit
        }
    }

    /**
     * Any one of three signals counts as completed: a completion timestamp, a submission timestamp
     * or a finished-like status.
     */
    private fun isAnamnesisCompleted(questionnaire: AnamnesisQuestionnaireDto): Boolean {
        // Locale.ROOT makes the lowercase result independent of the device language, so
        // "Completed" matches "completed".
        val normalizedStatus = questionnaire.status.lowercase(Locale.ROOT)
        return questionnaire.completedAt != null ||
            questionnaire.submittedAt != null ||
            normalizedStatus in setOf("completed", "submitted", "done", "finished")
    }

    fun markCurrentDeviceSkipped() {
        updateCurrentDevice(DeviceResolutionStatus.SKIPPED)
    }

    /**
     * Clears the error, then reloads through the devices route. That reload recomputes the current
     * index and applies the BLE rule again.
     */
    fun refreshDevices() {
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(isLoading = true, errorMessage = null)
            loadDevicesStep()
        }
    }

    /**
     * Every pending device is set to skipped and the index moves to the last row, for example 2
     * for three devices and 0 for none. With nothing pending, no card shows Connect or Skip.
     */
    fun skipAllDevices() {
        val updated = _uiState.value.devices.map { device ->
            if (device.status == DeviceResolutionStatus.PENDING) {
                device.copy(status = DeviceResolutionStatus.SKIPPED)
            } else {
                device
            }
        }
        _uiState.value = _uiState.value.copy(
            devices = updated,
            currentDeviceIndex = updated.lastIndex.coerceAtLeast(0),
        )
    }

    /**
     * Tells the backend the devices step is finished, whatever the device statuses are. On success
     * it loads the anamnesis; on error it stays on devices with the message shown.
     */
    fun completeDevicesStep() {
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(isSaving = true, errorMessage = null)
            when (val result = repository.completeDevicesOnboarding()) {
                is Resource.Success -> {
                    // isSaving is cleared before the anamnesis load starts. The step itself
                    // changes only when that load returns.
                    _uiState.value = _uiState.value.copy(isSaving = false)
                    loadAnamnesisStep()
                }

                is Resource.Error -> {
                    _uiState.value = _uiState.value.copy(
                        isSaving = false,
                        errorMessage = result.message,
                    )
                }

                Resource.Loading -> Unit
            }
        }
    }

    /**
     * Every answer edit goes through mutateAnswer, which also clears this question's error and the
     * general message.
     */
    fun updateBoolean(questionId: Int, value: Boolean) {
        mutateAnswer(questionId) { it.copy(booleanValue = value) }
    }

    fun updateText(questionId: Int, value: String) {
        mutateAnswer(questionId) { it.copy(textValue = value) }
    }

    fun updateNumber(questionId: Int, value: String) {
        // The number is kept as typed text and parsed only during validation and payload building,
        // so partial input such as "36," stays editable.
        mutateAnswer(questionId) { it.copy(numberValue = value) }
    }

    fun updateDate(questionId: Int, value: String) {
        mutateAnswer(questionId) { it.copy(dateValue = value) }
    }

    fun selectSingleOption(questionId: Int, value: String) {
        mutateAnswer(questionId) { it.copy(selectedOptions = setOf(value)) }
    }

    fun toggleMultiOption(questionId: Int, value: String) {
        mutateAnswer(questionId) { answer ->
            val next = answer.selectedOptions.toMutableSet()
            // add returns false when the value is already present, which triggers the removal. For
            // example, {a} toggled with a gives {}, and {a} toggled with b gives {a, b}.
            if (!next.add(value)) next.remove(value)
            answer.copy(selectedOptions = next)
        }
    }

    /**
     * Validates only the current page. If that passes, it either advances a page or submits from
     * the last page.
     */
    fun nextAnamnesisPageOrSubmit() {
        val pageQuestions = currentQuestionsPage()
        val validationErrors = validateQuestions(pageQuestions)
        if (validationErrors.isNotEmpty()) {
            // New errors are added to the ones already stored, so errors from other pages stay
            // until those answers are edited.
            _uiState.value = _uiState.value.copy(
                validationErrors = _uiState.value.validationErrors + validationErrors,
                errorMessage = "Заполните обязательные поля на текущем шаге.",
            )
            return
        }
        val pagesCount = pagesCount()
        // With 7 questions pagesCount is 3, so indices 0 and 1 advance and index 2 submits.
        if (_uiState.value.anamnesisPageIndex < pagesCount - 1) {
            _uiState.value = _uiState.value.copy(
                anamnesisPageIndex = _uiState.value.anamnesisPageIndex + 1,
                errorMessage = null,
            )
            return
        }
        submitAnamnesis()
    }

    /**
     * Going back never validates, and the index stops at 0.
     */
    fun previousAnamnesisPage() {
        _uiState.value = _uiState.value.copy(
            anamnesisPageIndex = (_uiState.value.anamnesisPageIndex - 1).coerceAtLeast(0),
            errorMessage = null,
        )
    }

    /**
     * Validates every question again, because earlier pages may have been edited after returning
     * with Back.
     */
    private fun submitAnamnesis() {
        val questionnaire = _uiState.value.anamnesis ?: return
        val questions = questionnaire.sections.flatMap { it.questions }
        val errors = validateQuestions(questions)
        if (errors.isNotEmpty()) {
            // Jump to the page (3 questions each) holding the first invalid question.
            val firstInvalidQuestionId = errors.keys.first()
            val globalIndex = questions.indexOfFirst { it.id == firstInvalidQuestionId }
            val pageIndex = if (globalIndex >= 0) globalIndex / QUESTIONS_PER_PAGE else 0
            // Here the errors replace the stored validationErrors instead of being merged with
            // them.
            _uiState.value = _uiState.value.copy(
                anamnesisPageIndex = pageIndex,
                validationErrors = errors,
                errorMessage = "Заполните обязательные поля анкеты.",
            )
            return
        }

        // Only answered questions go into the payload.
        val payload = buildSubmitPayload(questions)
        // An empty payload can only happen when no question is answered, which validation allows
        // only if none is required.
        if (payload.isEmpty()) {
            _uiState.value = _uiState.value.copy(errorMessage = "Нет ответов для сохранения.")
            return
        }

        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(isSaving = true, errorMessage = null)
            when (val result = repository.submitAnamnesis(payload)) {
                is Resource.Success -> {
                    // DONE makes the screen call onComplete.
                    _uiState.value = _uiState.value.copy(
                        isSaving = false,
                        step = OnboardingStep.DONE,
                        validationErrors = emptyMap(),
                    )
                }

                is Resource.Error -> {
                    _uiState.value = _uiState.value.copy(
                        isSaving = false,
                        errorMessage = result.message,
                    )
                }

                Resource.Loading -> Unit
            }
        }
    }

    /**
     * Each answered question becomes one upsert. Only the field that matches its type is filled;
     * the other fields stay null or empty.
     */
    private fun buildSubmitPayload(questions: List<QuestionnaireQuestionDto>): List<QuestionnaireAnswerUpsertDto> {
        return buildList {
            questions.forEach { question ->
                val draft = _uiState.value.answers[question.id] ?: QuestionDraftUi()
                val isAnswered = isQuestionAnswered(question, draft)
                // return@forEach moves on to the next question, skipping unanswered ones.
                if (!isAnswered) return@forEach
                add(
                    QuestionnaireAnswerUpsertDto(
                        questionId = question.id,
                        booleanValue = if (question.questionType == "boolean") draft.booleanValue else null,
                        textValue = if (question.questionType == "text" || question.questionType == "long_text") {
                            draft.textValue.trim().ifBlank { null }
                        } else {
                            null
                        },
                        numberValue = if (question.questionType == "number") {
                            // A comma is accepted as the decimal separator, so "36,6" is sent as
                            // 36.6.
                            draft.numberValue.trim().replace(",", ".").toDoubleOrNull()
                        } else {
                            null
                        },
                        dateValue = if (question.questionType == "date") {
                            draft.dateValue.trim().ifBlank { null }
                        } else {
                            null
                        },
                        selectedOptions = if (question.questionType == "single_choice" || question.questionType == "multi_choice") {
                            draft.selectedOptions.toList()
                        } else {
                            emptyList()
                        },
                    ),
                )
            }
        }
    }

    /**
     * Builds a list before calling toMap so that the errors keep question order, which the page
     * jump in submitAnamnesis relies on.
     */
    private fun validateQuestions(questions: List<QuestionnaireQuestionDto>): Map<Int, String> {
        return buildList {
            questions.forEach { question ->
                val draft = _uiState.value.answers[question.id] ?: QuestionDraftUi()
                val error = validateQuestion(question, draft)
                if (error != null) add(question.id to error)
            }
        }.toMap()
    }

    /**
     * The required check runs first. Format checks apply only to non-blank input, so an optional
     * number left blank passes, while an optional "abc" gets the number error.
     */
    private fun validateQuestion(question: QuestionnaireQuestionDto, answer: QuestionDraftUi): String? {
        if (question.isRequired && !isQuestionAnswered(question, answer)) {
            return "Ответ обязателен"
        }
        if (question.questionType == "number" && answer.numberValue.isNotBlank()) {
            val normalized = answer.numberValue.trim().replace(",", ".")
            if (normalized.toDoubleOrNull() == null) return "Введите корректное число"
        }
        if (question.questionType == "date" && answer.dateValue.isNotBlank()) {
            // This checks only the four-two-two digit pattern, not whether the month or day
            // exists.
            val valid = answer.dateValue.trim().matches(Regex("^\\d{4}-\\d{2}-\\d{2}$"))
            if (!valid) return "Формат даты: ГГГГ-ММ-ДД"
        }
        return null
    }

    /**
     * A number counts as answered only when it parses. So a required number containing "abc" gets
     * the "answer required" message rather than the format message.
     */
    private fun isQuestionAnswered(question: QuestionnaireQuestionDto, answer: QuestionDraftUi): Boolean {
        return when (question.questionType) {
            "boolean" -> answer.booleanValue != null
            "number" -> answer.numberValue.trim().replace(",", ".").toDoubleOrNull() != null
            "date" -> answer.dateValue.trim().isNotBlank()
            "single_choice", "multi_choice" -> answer.selectedOptions.isNotEmpty()
            "text", "long_text" -> answer.textValue.trim().isNotBlank()
            else -> answer.textValue.trim().isNotBlank()
        }
    }

    /**
     * Returns an empty list while no questionnaire is loaded.
     */
    fun flatQuestions(): List<QuestionnaireQuestionDto> {
        val sections = _uiState.value.anamnesis?.sections.orEmpty()
        return sections.flatMap { it.questions }
    }

    /**
     * For example, index 2 with 7 questions gives from 6 and to 7, which is one question.
     */
    fun currentQuestionsPage(): List<QuestionnaireQuestionDto> {
        val questions = flatQuestions()
        // The same page size serves pagesCount and the page jump in submitAnamnesis.
        val pageSize = QUESTIONS_PER_PAGE
        val from = _uiState.value.anamnesisPageIndex * pageSize
        val to = (from + pageSize).coerceAtMost(questions.size)
        // Without this guard, subList would throw for an index past the end, for example after the
        // questionnaire shrinks on reload.
        if (from >= questions.size) return emptyList()
        return questions.subList(from, to)
    }

    /**
     * This is a ceiling division: 7 questions give (7 + 2) / 3 = 3 pages.
     */
    fun pagesCount(): Int {
        val count = flatQuestions().size
        // Zero questions still count as one page, so the step counter never reads "of 0" and the
        // last-page check still works.
        if (count == 0) return 1
        return (count + QUESTIONS_PER_PAGE - 1) / QUESTIONS_PER_PAGE
    }

    private fun updateCurrentDevice(status: DeviceResolutionStatus) {
        val current = _uiState.value
        // The empty check is needed because coerceIn throws on the empty range 0..-1.
        if (current.devices.isEmpty()) return
        val index = current.currentDeviceIndex.coerceIn(current.devices.indices)
        val updated = current.devices.mapIndexed { idx, item ->
            if (idx == index) item.copy(status = status) else item
        }
        // The next current device is the first pending one anywhere in the list, not only after
        // the current one. With [PENDING, PENDING] and index 0 skipped, the index becomes 1; with
        // no pending device left, it stays put.
        val nextIndex = updated.indexOfFirst { it.status == DeviceResolutionStatus.PENDING }
            .takeIf { it >= 0 } ?: index
        _uiState.value = current.copy(devices = updated, currentDeviceIndex = nextIndex)
    }

    /**
     * Creates the draft if the question has none yet and applies the edit. It also removes that
     * question's validation error and the general message, so the feedback disappears as soon as
     * the user types.
     */
    private fun mutateAnswer(questionId: Int, transform: (QuestionDraftUi) -> QuestionDraftUi) {
        val current = _uiState.value.answers[questionId] ?: QuestionDraftUi()
        _uiState.value = _uiState.value.copy(
            answers = _uiState.value.answers + (questionId to transform(current)),
            validationErrors = _uiState.value.validationErrors - questionId,
            errorMessage = null,
        )
    }

    /**
     * The title falls back from resolvedName to displayName to a generic label. For vendor, model
     * and kind, the resolved value is preferred over the custom one.
     */
    private fun PatientDeviceDto.toOnboardingItem(isConnected: Boolean): DeviceOnboardingItemUi {
        val name = resolvedName?.takeIf { it.isNotBlank() }
            ?: displayName?.takeIf { it.isNotBlank() }
            ?: "Устройство"
        val subtitle = buildString {
            val vendor = resolvedVendor?.takeIf { it.isNotBlank() } ?: customVendor?.takeIf { it.isNotBlank() }
            val model = resolvedModel?.takeIf { it.isNotBlank() } ?: customModel?.takeIf { it.isNotBlank() }
            val kind = resolvedKind?.takeIf { it.isNotBlank() } ?: customKind?.takeIf { it.isNotBlank() }
            if (vendor != null) append(vendor)
            if (model != null) {
                // isNotBlank here checks the builder, so the " · " separator goes only between
                // parts that are present. For example, vendor and kind alone give "vendor · kind".
                if (isNotBlank()) append(" · ")
                append(model)
            }
            if (kind != null) {
                if (isNotBlank()) append(" · ")
                append(kind)
            }
        }.ifBlank { "Подключите устройство или пропустите этот шаг" }
        return DeviceOnboardingItemUi(
            id = id,
            title = name,
            subtitle = subtitle,
            status = if (isConnected) DeviceResolutionStatus.CONNECTED else DeviceResolutionStatus.PENDING,
        )
    }

    companion object {
        /**
         * Like the measurements factory, it ignores modelClass and casts unchecked, so it only
         * suits requests for this view model.
         */
        fun factory(
            repository: OnboardingRepository,
            preferredBleDeviceStore: PreferredBleDeviceStore,
        ): ViewModelProvider.Factory {
            return object : ViewModelProvider.Factory {
                @Suppress("UNCHECKED_CAST")
                override fun <T : ViewModel> create(modelClass: Class<T>): T {
                    return OnboardingViewModel(
                        repository = repository,
                        preferredBleDeviceStore = preferredBleDeviceStore,
                    ) as T
                }
            }
        }
    }
}
