/*
 * Renders the onboarding flow from the view model's state. It shows a full-screen spinner while
 * loading or finishing, the device list during the devices step, and paged anamnesis questions in
 * every other step. The screen only reads state and forwards clicks, either to the view model or
 * to the caller's callbacks for picking a BLE device and signing in again. Each question's widget
 * is chosen from its type string, and every edit goes back through the view model, which owns the
 * answer drafts and the per-question errors shown under each card.
 */
package com.bralatix.healthbag.feature.onboarding

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.RadioButton
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.bralatix.healthbag.core.ui.components.HBButton
import com.bralatix.healthbag.core.ui.components.HBButtonVariant
import com.bralatix.healthbag.core.ui.components.HBCard
import com.bralatix.healthbag.core.ui.components.HBTextField
import com.bralatix.healthbag.core.ui.theme.HBColors
import com.bralatix.healthbag.core.ui.theme.HBTheme
import com.bralatix.healthbag.data.profile.QuestionnaireQuestionDto
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight

/**
 * It is declared on LazyItemScope, so it can only be called from inside a lazy list item block, as
 * the devices step does.
 */
@Composable
private fun LazyItemScope.OnboardingTitle() {
    // The colour is a fixed value rather than a theme colour, so it stays the same whatever theme
    // is active.
    Text(
        text = "Устройства пациента",
        color = Color(0xFF111827),
        fontWeight = FontWeight.SemiBold,
        style = MaterialTheme.typography.titleMedium,
    )
}

/**
 * Devices first, then the anamnesis three questions to a page; DONE hands over to the main shell.
 */
@Composable
fun OnboardingScreen(
    viewModel: OnboardingViewModel,
    onComplete: () -> Unit,
    onPickBleDevice: () -> Unit,
    onSignIn: () -> Unit,
) {
    // Every new state emitted by the view model triggers a recomposition with the latest snapshot.
    val state by viewModel.uiState.collectAsState()

    // The effect is keyed on step, so onComplete fires when the step changes to DONE, not on every
    // recomposition that follows.
    LaunchedEffect(state.step) {
        if (state.step == OnboardingStep.DONE) onComplete()
    }

    // DONE also shows only the spinner, because the flow has nothing left to show while onComplete
    // takes over.
    if (state.step == OnboardingStep.LOADING || state.step == OnboardingStep.DONE) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
        return
    }

    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .systemBarsPadding()
            .padding(HBTheme.spacing.lg),
        verticalArrangement = Arrangement.spacedBy(HBTheme.spacing.md),
    ) {
        // This card appears at the top of either step whenever errorMessage is set, whatever set
        // it. Its button (sign in again) hands off to onSignIn.
        state.errorMessage?.let { message ->
            item {
                HBCard(Modifier.fillMaxWidth()) {
                    Text(message, color = HBColors.Destructive)
                    HBButton("Войти заново", onSignIn, variant = HBButtonVariant.Outline)
                }
            }
        }
        if (state.step == OnboardingStep.DEVICES) {
            item { OnboardingTitle() }
            // isLoading is true during refreshDevices, so the spinner shows above the list that is
            // already displayed.
            if (state.isLoading) item { CircularProgressIndicator() }
            // Lazy list keys must be unique, so each device id may appear only once in the list. A
            // row counts as current when its id matches the device at currentDeviceIndex.
            items(state.devices, key = { it.id }) { device ->
                val isCurrent = state.devices.getOrNull(state.currentDeviceIndex)?.id == device.id
                HBCard(Modifier.fillMaxWidth()) {
                    Text(device.title, style = MaterialTheme.typography.titleMedium)
                    Text(device.subtitle, color = HBColors.MutedForeground)
                    Text(
                        when (device.status) {
                            DeviceResolutionStatus.PENDING -> "Не подключено"
                            DeviceResolutionStatus.CONNECTED -> "Подключено"
                            DeviceResolutionStatus.SKIPPED -> "Пропущено"
                        },
                    )
                    // Only the current row gets the Connect and Skip buttons, and only while it is
                    // still pending. For example, with [CONNECTED, PENDING, PENDING] and index 1,
                    // only the second card shows them. Connect only notifies the caller; Skip
                    // makes the view model move the index to the next pending device.
                    if (isCurrent && device.status == DeviceResolutionStatus.PENDING) {
                        Row(horizontalArrangement = Arrangement.spacedBy(HBTheme.spacing.sm)) {
                            HBButton("Подключить", onPickBleDevice)
                            HBButton("Пропустить", viewModel::markCurrentDeviceSkipped, variant = HBButtonVariant.Outline)
                        }
                    }
                }
            }
            item {
                Row(horizontalArrangement = Arrangement.spacedBy(HBTheme.spacing.sm)) {
                    HBButton("Обновить", viewModel::refreshDevices, variant = HBButtonVariant.Outline)
                    HBButton("Пропустить все", viewModel::skipAllDevices, variant = HBButtonVariant.Outline)
                }
            }
            item {
                // Continue does not require every device to be resolved. It is disabled only while
                // the devices step is being saved.
                HBButton(
                    text = "Продолжить",
                    onClick = viewModel::completeDevicesStep,
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !state.isSaving,
                )
            }
        } else {
            // The fallback title covers the case where anamnesis is null, for example after the
            // questionnaire failed to load.
            item {
                Text(
                    state.anamnesis?.questionnaireTitle ?: "Анамнез",
                    style = MaterialTheme.typography.titleLarge,
                )
                // The page number is shown one-based. pagesCount never returns less than 1, so an
                // empty questionnaire reads "step 1 of 1".
                Text("Шаг ${state.anamnesisPageIndex + 1} из ${viewModel.pagesCount()}", color = HBColors.MutedForeground)
            }
            // The page comes from view model calls that read its current state directly. A
            // question with no draft yet is shown with an empty draft, and question ids must be
            // unique because they serve as keys.
            items(viewModel.currentQuestionsPage(), key = { it.id }) { question ->
                AnamnesisQuestion(
                    question = question,
                    answer = state.answers[question.id] ?: QuestionDraftUi(),
                    error = state.validationErrors[question.id],
                    viewModel = viewModel,
                )
            }
            item {
                Row(horizontalArrangement = Arrangement.spacedBy(HBTheme.spacing.sm)) {
                    // Back appears only from the second page onward.
                    if (state.anamnesisPageIndex > 0) {
                        HBButton("Назад", viewModel::previousAnamnesisPage, variant = HBButtonVariant.Outline)
                    }
                    // The label turns into Submit on the last page, but the click handler is the
                    // same in both cases: the view model decides from the page index whether to
                    // advance or submit. With 7 questions there are 3 pages, so index 2 shows
                    // Submit.
                    HBButton(
                        text = if (state.anamnesisPageIndex >= viewModel.pagesCount() - 1) "Отправить" else "Далее",
                        onClick = viewModel::nextAnamnesisPageOrSubmit,
                        enabled = !state.isSaving,
                    )
                }
            }
        }
    }
}

/**
 * Draws one question card. The answer widget is chosen by matching questionType against exact
 * lowercase strings.
 */
@Composable
private fun AnamnesisQuestion(
    question: QuestionnaireQuestionDto,
    answer: QuestionDraftUi,
    error: String?,
    viewModel: OnboardingViewModel,
) {
    HBCard(Modifier.fillMaxWidth()) {
        Text(question.label, style = MaterialTheme.typography.titleMedium)
        // The prompt is shown only when it adds something beyond the label.
        if (question.prompt.isNotBlank() && question.prompt != question.label) Text(question.prompt)
        question.helpText?.takeIf { it.isNotBlank() }?.let { Text(it, color = HBColors.MutedForeground) }
        // The question's placeholder serves as the field label. Each type falls back to its own
        // default label when the placeholder is blank.
        val hint = question.placeholder.orEmpty()
        // Any type not listed here, including "text", falls through to the free-text field. Only
        // "long_text" makes that field multi-line.
        when (question.questionType) {
            "boolean" -> Row(horizontalArrangement = Arrangement.spacedBy(HBTheme.spacing.sm)) {
                // Neither Yes nor No appears selected while booleanValue is still null.
                ChoiceRow("Да", answer.booleanValue == true) { viewModel.updateBoolean(question.id, true) }
                ChoiceRow("Нет", answer.booleanValue == false) { viewModel.updateBoolean(question.id, false) }
            }
            "number" -> HBTextField(answer.numberValue, { viewModel.updateNumber(question.id, it) }, label = hint.ifBlank { "Число" })
            "date" -> HBTextField(answer.dateValue, { viewModel.updateDate(question.id, it) }, label = hint.ifBlank { "ГГГГ-ММ-ДД" })
            "single_choice" -> question.choices.forEach { choice ->
                ChoiceRow(choice.label, choice.value in answer.selectedOptions) {
                    // Choosing an option replaces the selection with that single value, so the
                    // answer can be changed but not cleared.
                    viewModel.selectSingleOption(question.id, choice.value)
                }
            }
            "multi_choice" -> question.choices.forEach { choice ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Each tap adds the value to the selection or removes it if it is already
                    // there.
                    Checkbox(
                        checked = choice.value in answer.selectedOptions,
                        onCheckedChange = { viewModel.toggleMultiOption(question.id, choice.value) },
                    )
                    Text(choice.label)
                }
            }
            else -> HBTextField(
                value = answer.textValue,
                onValueChange = { viewModel.updateText(question.id, it) },
                label = hint.ifBlank { "Ответ" },
                singleLine = question.questionType != "long_text",
            )
        }
        // The error comes from validationErrors and disappears as soon as the view model receives
        // any edit to this question.
        error?.let { Text(it, color = HBColors.Destructive) }
    }
}

/**
 * Both the whole row and the radio button call onSelect, so tapping the label also selects the
 * option.
 */
@Composable
private fun ChoiceRow(label: String, selected: Boolean, onSelect: () -> Unit) {
    Row(
        modifier = Modifier.clickable(onClick = onSelect),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        RadioButton(selected = selected, onClick = onSelect)
        Text(label)
    }
}
