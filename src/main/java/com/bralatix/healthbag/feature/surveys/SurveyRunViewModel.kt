/*
 * Runs one questionnaire on screen: it loads the questionnaire's definition and saved state from
 * the repository, then either resumes an active session, shows the latest result or starts a new
 * session. The update and toggle methods only change formValues in the shared SurveyRunUiState,
 * and the top-level helpers check and reshape those values per question type. saveAndNext and
 * complete send the current step's normalized answers, and each successful reply replaces the
 * session and form values.
 */
package com.bralatix.healthbag.feature.surveys

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.bralatix.healthbag.core.common.Resource
import com.bralatix.healthbag.data.questionnaires.QuestionnaireQuestionDto
import com.bralatix.healthbag.data.questionnaires.QuestionnaireRepository
import com.bralatix.healthbag.data.questionnaires.QuestionnaireStepDto
import com.bralatix.healthbag.data.questionnaires.jsonElementAsString
import com.bralatix.healthbag.data.questionnaires.toResultUi
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

// Optional questions always pass; unknown question types count as answered.
private fun isValuePresent(question: QuestionnaireQuestionDto, value: JsonElement?): Boolean {
    // Required questions are checked by type; for number, score and single_choice only the
    // blankness of the string form is tested, not whether it parses.
    if (!question.isRequired) return true
    return when (question.questionType) {
        "text", "long_text" -> jsonElementAsString(value).trim().isNotBlank()
        "number", "score", "single_choice" -> jsonElementAsString(value).isNotBlank()
        "boolean_group", "multi_choice" -> (value as? JsonArray)?.isNotEmpty() == true
        else -> true
    }
}

// Converts the raw form values of a step into the payload shape expected per question type.
private fun normalizeStepAnswers(step: QuestionnaireStepDto, formValues: JsonObject): JsonObject =
    buildJsonObject {
        // Only the step's own questions are emitted, so form values under other codes are left out
        // of the payload.
        step.questions.forEach { question ->
            val raw = formValues[question.code]
            when (question.questionType) {
                "text", "long_text", "single_choice", "score" ->
                    put(question.code, JsonPrimitive(jsonElementAsString(raw)))
                "number" -> {
                    // Blank becomes JsonNull, "12.5" becomes the number 12.5, "5" becomes 5.0 as a
                    // Double, and text that doesn't parse, such as "12,5", is sent unchanged as a
                    // string.
                    val text = jsonElementAsString(raw).trim()
                    if (text.isBlank()) {
                        put(question.code, JsonNull)
                    } else {
                        val num = text.toDoubleOrNull()
                        if (num == null) {
                            put(question.code, JsonPrimitive(text))
                        } else {
                            put(question.code, JsonPrimitive(num))
                        }
                    }
                }
                "boolean_group", "multi_choice" -> {
                    // Anything that isn't an array, including a missing value, is sent as an empty
                    // array.
                    val arr = raw as? JsonArray ?: buildJsonArray { }
                    put(question.code, arr)
                }
                else -> raw?.let { put(question.code, it) }
            }
        }
    }

class SurveyRunViewModel(
    private val repository: QuestionnaireRepository,
    private val questionnaireCode: String,
) : ViewModel() {
    /**
     * Every method replaces this value with a copy rather than mutating it, and uiState exposes it
     * read-only.
     */
    private val _uiState = MutableStateFlow(SurveyRunUiState())
    val uiState: StateFlow<SurveyRunUiState> = _uiState

    init {
        // Loading starts as soon as the view model is created; load can still be called again to
        // retry.
        load()
    }

    fun load() {
        viewModelScope.launch {
            // Clears the earlier error but keeps the other fields, so a retry still shows the old
            // session or result while loading.
            _uiState.value = _uiState.value.copy(isLoading = true, errorMessage = null)
            // The requests run one after another; a failed definition fetch stops before the state
            // is fetched, and a failure that isn't an Error falls back to a fixed message.
            val definitionState = repository.fetchDefinition(questionnaireCode)
            if (definitionState !is Resource.Success) {
                _uiState.value = _uiState.value.copy(
                    isLoading = false,
                    errorMessage = (definitionState as? Resource.Error)?.message ?: "Не удалось загрузить описание опросника",
                )
                return@launch
            }

            val screenState = repository.fetchState(questionnaireCode)
            if (screenState !is Resource.Success) {
                // The definition is kept even though the state fetch failed.
                _uiState.value = _uiState.value.copy(
                    isLoading = false,
                    definition = definitionState.data,
                    errorMessage = (screenState as? Resource.Error)?.message ?: "Не удалось загрузить состояние опросника",
                )
                return@launch
            }

            val state = screenState.data
            val activeSession = state.activeSession
            // An unfinished session takes priority over any stored result and resumes with the
            // answers already saved for its current step.
            if (activeSession != null) {
                _uiState.value = _uiState.value.copy(
                    isLoading = false,
                    definition = definitionState.data,
                    session = activeSession,
                    formValues = activeSession.currentStepAnswers,
                    resultHistory = state.results,
                    errorMessage = null,
                    result = null,
                )
                return@launch
            }

            // With no active session the latest result is shown instead of starting a new run, and
            // the form is emptied.
            state.latestResult?.let { latestResult ->
                _uiState.value = _uiState.value.copy(
                    isLoading = false,
                    definition = definitionState.data,
                    session = null,
                    resultHistory = state.results,
                    result = latestResult.toResultUi(),
                    formValues = JsonObject(emptyMap()),
                    errorMessage = null,
                )
                return@launch
            }

            // A new session is created only when there is neither an active session nor a result.
            val sessionState = repository.bootstrapSession(questionnaireCode)
            when (sessionState) {
                is Resource.Success -> {
                    _uiState.value = _uiState.value.copy(
                        isLoading = false,
                        definition = definitionState.data,
                        session = sessionState.data,
                        result = null,
                        resultHistory = state.results,
                        formValues = sessionState.data.currentStepAnswers,
                        errorMessage = null,
                    )
                }
                is Resource.Error -> {
                    _uiState.value = _uiState.value.copy(
                        isLoading = false,
                        definition = definitionState.data,
                        errorMessage = sessionState.message,
                    )
                }
                Resource.Loading -> Unit
            }
        }
    }

    fun currentStep(): QuestionnaireStepDto? = _uiState.value.session?.currentStep

    fun progressText(): String {
        // Shows the step being worked on, one past those completed and capped at the total: 2 of 5
        // completed gives step 3 of 5, while 5 of 5 stays at 5 rather than 6. No session or a
        // non-positive total gives an empty string.
        val progress = _uiState.value.session?.progress ?: return ""
        if (progress.totalSteps <= 0) return ""
        val current = (progress.completedSteps + 1).coerceAtMost(progress.totalSteps)
        return "Шаг $current из ${progress.totalSteps}"
    }

    fun canContinue(): Boolean {
        // False without a step; a step with no questions gives true, since all() on an empty list
        // is true.
        val step = currentStep() ?: return false
        return step.questions.all { question ->
            isValuePresent(question, _uiState.value.formValues[question.code])
        }
    }

    fun updateText(questionCode: String, value: String) {
        updateFormValue(questionCode, JsonPrimitive(value))
    }

    fun updateSingleChoice(questionCode: String, optionCode: String) {
        updateFormValue(questionCode, JsonPrimitive(optionCode))
    }

    /**
     * Numbers are stored as typed text while editing and are parsed only when the step is
     * normalized for saving.
     */
    fun updateNumber(questionCode: String, value: String) {
        updateFormValue(questionCode, JsonPrimitive(value))
    }

    fun toggleMultiChoice(question: QuestionnaireQuestionDto, optionCode: String) {
        // Reads the current selection as option codes; a missing or non-array value starts from an
        // empty list.
        val existing = (_uiState.value.formValues[question.code] as? JsonArray)
            ?.mapNotNull { element -> element.jsonPrimitive.contentOrNull }
            ?.toMutableList() ?: mutableListOf()

        val selectedOption = question.options.firstOrNull { it.code == optionCode }
        val noneOption = question.options.firstOrNull { it.isExclusive }

        // An exclusive option replaces every other choice; a regular option drops the exclusive one.
        if (existing.contains(optionCode)) {
            // Tapping an already selected option deselects it, whether it is exclusive or not.
            existing.remove(optionCode)
        } else if (selectedOption?.isExclusive == true) {
            // With options A, B and exclusive NONE, selection [A, B] plus NONE gives [NONE], and
            // then tapping A gives [A].
            existing.clear()
            existing += optionCode
        } else {
            // An optionCode not found among the options is treated as a regular option.
            noneOption?.let { exclusive -> existing.remove(exclusive.code) }
            existing += optionCode
        }
        updateFormValue(question.code, buildJsonArray { existing.forEach { add(JsonPrimitive(it)) } })
    }

    fun saveAndNext() {
        // Session and step are captured before the coroutine starts, while the answers are read
        // from the state when the request is built.
        val session = _uiState.value.session ?: return
        val step = currentStep() ?: return
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(isSaving = true, errorMessage = null)
            when (
                val result = repository.saveStep(
                    sessionId = session.sessionId,
                    stepCode = step.code,
                    answers = normalizeStepAnswers(step, _uiState.value.formValues),
                    goNext = true,
                )
            ) {
                is Resource.Success -> {
                    // goNext asks the server to advance; the returned session and its stored
                    // answers for its current step replace the local ones.
                    _uiState.value = _uiState.value.copy(
                        isSaving = false,
                        session = result.data,
                        formValues = result.data.currentStepAnswers,
                        errorMessage = null,
                    )
                }
                is Resource.Error -> {
                    // On failure the local answers stay, so the step can be saved again without
                    // re-entering them.
                    _uiState.value = _uiState.value.copy(isSaving = false, errorMessage = result.message)
                }
                Resource.Loading -> Unit
            }
        }
    }

    fun complete() {
        val session = _uiState.value.session ?: return
        val step = currentStep() ?: return
        viewModelScope.launch {
            // The last step is saved without advancing before the session is completed, so its
            // answers are stored first; completion runs only if that save succeeds.
            _uiState.value = _uiState.value.copy(isCompleting = true, errorMessage = null)
            when (
                val saved = repository.saveStep(
                    sessionId = session.sessionId,
                    stepCode = step.code,
                    answers = normalizeStepAnswers(step, _uiState.value.formValues),
                    goNext = false,
                )
            ) {
                is Resource.Success -> {
                    when (val completed = repository.completeSession(session.sessionId)) {
                        is Resource.Success -> {
                            // Clears the session and form and shows the returned result;
                            // resultHistory keeps the list from the last load.
                            _uiState.value = _uiState.value.copy(
                                isCompleting = false,
                                session = null,
                                result = completed.data.toResultUi(),
                                formValues = JsonObject(emptyMap()),
                                errorMessage = null,
                            )
                        }
                        is Resource.Error -> {
                            // If completion fails the session stays, so complete can be called
                            // again, and the step save then repeats.
                            _uiState.value = _uiState.value.copy(
                                isCompleting = false,
                                errorMessage = completed.message,
                            )
                        }
                        Resource.Loading -> Unit
                    }
                }
                else -> {
                    // Any save outcome other than success, including Loading, ends here with its
                    // error message or a fixed fallback.
                    _uiState.value = _uiState.value.copy(
                        isCompleting = false,
                        errorMessage = (saved as? Resource.Error)?.message ?: "Не удалось сохранить финальный шаг",
                    )
                }
            }
        }
    }

    private fun updateFormValue(questionCode: String, value: JsonElement) {
        // Copies into a new map and wraps it in a new JsonObject, which is read-only; other
        // questions' values are kept, and the new state value lets StateFlow collectors see the
        // change.
        val updated = _uiState.value.formValues.toMutableMap()
        updated[questionCode] = value
        _uiState.value = _uiState.value.copy(formValues = JsonObject(updated))
    }

    companion object {
        fun factory(
            repository: QuestionnaireRepository,
            questionnaireCode: String,
        ): ViewModelProvider.Factory {
            return object : ViewModelProvider.Factory {
                /**
                 * Ignores modelClass and always builds a SurveyRunViewModel, so the cast holds
                 * only when the provider asks for that class.
                 */
                override fun <T : ViewModel> create(modelClass: Class<T>): T {
                    @Suppress("UNCHECKED_CAST")
                    return SurveyRunViewModel(repository, questionnaireCode) as T
                }
            }
        }
    }
}
