/*
 * Draws one survey run from SurveyRunViewModel's uiState: a spinner while loading, a result page
 * once a result exists, and otherwise the current step's questions with its navigation buttons.
 * Every answer edit goes back to the view model, keyed by question code, and the inputs show what
 * is stored in the state's formValues JsonObject. Step, progress text and whether the user may
 * continue are read from view model methods during composition, not from fields of the state.
 * QuestionCard chooses an input by the question type string, and SelectableAnswerCard draws one
 * tappable option with a check mark when it is selected.
 */
package com.bralatix.healthbag.feature.surveys

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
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
import com.bralatix.healthbag.data.questionnaires.QuestionnaireQuestionDto
import com.bralatix.healthbag.data.questionnaires.jsonElementAsString
import com.bralatix.healthbag.feature.profile.components.ProfileSectionTopBar

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

@Composable
fun SurveyRunScreen(
    viewModel: SurveyRunViewModel,
    onBack: () -> Unit,
) {
    // Collecting uiState recomposes the screen on each emission, which is also when currentStep(),
    // progressText() and canContinue() get called again.
    val state by viewModel.uiState.collectAsState()
    val spacing = HBTheme.spacing

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(HBColors.Background)
            .safeDrawingPadding(),
    ) {
        // The order of the branches is significant: isLoading is checked first, so a loading state
        // hides any result or form, and a non-null result hides the question form.
        when {
            state.isLoading -> {
                Box(modifier = Modifier.fillMaxSize()) {
                    CircularProgressIndicator()
                }
            }

            // `state` is a delegated property, so Kotlin cannot smart-cast `state.result` after
            // this null check, which is why each read below uses `!!`.
            state.result != null -> {
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(spacing.lg, spacing.lg, spacing.lg, spacing.xxxl),
                    verticalArrangement = Arrangement.spacedBy(spacing.lg),
                ) {
                    item {
                        ProfileSectionTopBar(
                            title = "Результат опроса",
                            onBack = onBack,
                        )
                    }
                    item {
                        HBCard(modifier = Modifier.fillMaxWidth()) {
                            Text(state.result!!.title, style = MaterialTheme.typography.titleLarge)
                            // The score row appears only for a non-null, non-blank score, so a
                            // score of "" or "  " hides the row and its spacer.
                            state.result!!.score?.takeIf { it.isNotBlank() }?.let { score ->
                                Spacer(modifier = Modifier.size(spacing.md))
                                Text(
                                    text = "Итоговый балл: $score",
                                    style = MaterialTheme.typography.titleMedium,
                                )
                            }
                            Spacer(modifier = Modifier.size(spacing.md))
                            Text(state.result!!.summary, style = MaterialTheme.typography.bodyMedium)
                        }
                    }
                    // When the recommendations list is empty, no item is emitted for it and the
                    // card does not appear at all.
                    if (state.result!!.recommendations.isNotEmpty()) {
                        item {
                            HBCard(modifier = Modifier.fillMaxWidth()) {
                                Text("Рекомендации", style = MaterialTheme.typography.titleMedium)
                                Spacer(modifier = Modifier.size(spacing.md))
                                // Each recommendation becomes a bulleted line followed by a small
                                // spacer, in list order.
                                state.result!!.recommendations.forEach { recommendation ->
                                    Text("• $recommendation", style = MaterialTheme.typography.bodyMedium)
                                    Spacer(modifier = Modifier.size(spacing.xs))
                                }
                            }
                        }
                    }
                    item {
                        HBButton(
                            text = "Закрыть",
                            onClick = onBack,
                            modifier = Modifier.fillMaxWidth(),
                        )
                    }
                    // This spacer adds room below the close button on top of the xxxl bottom
                    // content padding.
                    item {
                        Spacer(modifier = Modifier.size(HBTheme.spacing.lg))
                    }
                }
            }

            else -> {
                // currentStep() may return null; the form then shows only the header card, with
                // progress text and any error, and no questions or action buttons.
                val step = viewModel.currentStep()
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(spacing.lg, spacing.lg, spacing.lg, spacing.xxxl),
                    verticalArrangement = Arrangement.spacedBy(spacing.lg),
                ) {
                    item {
                        ProfileSectionTopBar(
                            title = "Опрос",
                            onBack = onBack,
                        )
                    }
                    item {
                        HBCard(modifier = Modifier.fillMaxWidth()) {
                            // The progress line comes from the view model, not from a state field,
                            // so it is re-read on every recomposition.
                            Text(
                                text = viewModel.progressText(),
                                color = HBColors.MutedForeground,
                                style = MaterialTheme.typography.bodyMedium,
                            )
                            // also is used only for its side effect of drawing the step title and
                            // description; its return value is dropped.
                            step?.also {
                                Spacer(modifier = Modifier.size(spacing.md))
                                Text(it.title, style = MaterialTheme.typography.titleLarge)
                                if (it.description.isNotBlank()) {
                                    Spacer(modifier = Modifier.size(spacing.sm))
                                    Text(
                                        text = it.description,
                                        color = HBColors.MutedForeground,
                                        style = MaterialTheme.typography.bodyMedium,
                                    )
                                }
                            }
                            // A non-null errorMessage is drawn inside the header card, below the
                            // step text, in the destructive color.
                            state.errorMessage?.let { message ->
                                Spacer(modifier = Modifier.size(spacing.md))
                                Text(
                                    text = message,
                                    color = HBColors.Destructive,
                                    style = MaterialTheme.typography.bodyMedium,
                                )
                            }
                        }
                    }

                    step?.let {
                        // Questions are emitted by position without keys, so list items are
                        // matched to questions by index across recompositions.
                        items(it.questions.size) { index ->
                            val question = it.questions[index]
                            // Text edits are routed by type: a "number" question goes to
                            // updateNumber, and every other text-like type goes to updateText,
                            // both keyed by question code.
                            QuestionCard(
                                question = question,
                                formValues = state.formValues,
                                onTextChanged = { value ->
                                    if (question.questionType == "number") viewModel.updateNumber(question.code, value)
                                    else viewModel.updateText(question.code, value)
                                },
                                onSingleChoiceSelected = { optionCode -> viewModel.updateSingleChoice(question.code, optionCode) },
                                onMultiChoiceToggle = { optionCode -> viewModel.toggleMultiChoice(question, optionCode) },
                            )
                        }

                        item {
                            Column(
                                modifier = Modifier.fillMaxWidth(),
                                verticalArrangement = Arrangement.spacedBy(spacing.sm),
                                horizontalAlignment = Alignment.Start,
                            ) {
                                // The current step finishes the survey once it is the last one left.
                                val isLastMainStep = it.code == state.session?.currentStepCode &&
                                    (state.session?.progress?.completedSteps ?: 0) + 1 >= (state.session?.progress?.totalSteps ?: 0)
                                // Worked example: with completedSteps 2 and totalSteps 3, 2 + 1 >=
                                // 3 holds, so a step matching currentStepCode shows "Завершить
                                // опрос". With no session, currentStepCode is null and cannot
                                // equal a step code, so "Далее" is shown. With a session but no
                                // progress, 0 + 1 >= 0 always holds, so any step matching
                                // currentStepCode counts as the last one.
                                if (isLastMainStep) {
                                    // The finish button is disabled while a completion is running
                                    // or while canContinue() is false, and its label switches to
                                    // the in-progress text during completion.
                                    HBButton(
                                        text = if (state.isCompleting) "Завершаем..." else "Завершить опрос",
                                        onClick = viewModel::complete,
                                        modifier = Modifier.fillMaxWidth(),
                                        enabled = !state.isCompleting && viewModel.canContinue(),
                                    )
                                } else {
                                    // This path saves the current answers and moves to the next
                                    // step; it is blocked by isSaving, not by isCompleting.
                                    HBButton(
                                        text = if (state.isSaving) "Сохраняем..." else "Далее",
                                        onClick = viewModel::saveAndNext,
                                        modifier = Modifier.fillMaxWidth(),
                                        enabled = !state.isSaving && viewModel.canContinue(),
                                    )
                                }
                                // The close button has no enabled condition, so the user can leave
                                // even while a save or completion is in flight.
                                HBButton(
                                    text = "Закрыть",
                                    onClick = onBack,
                                    modifier = Modifier.fillMaxWidth(),
                                    variant = HBButtonVariant.Outline,
                                )
                            }
                        }
                    }
                    item {
                        Spacer(modifier = Modifier.size(HBTheme.spacing.lg))
                    }
                }
            }
        }
    }
}

/**
 * Draws one question card with title, optional description and help text, and an input chosen by
 * questionType. Its value comes from formValues under the question's code, and all edits go out
 * through the three callbacks and are not stored here.
 */
@Composable
private fun QuestionCard(
    question: QuestionnaireQuestionDto,
    formValues: JsonObject,
    onTextChanged: (String) -> Unit,
    onSingleChoiceSelected: (String) -> Unit,
    onMultiChoiceToggle: (String) -> Unit,
) {
    val spacing = HBTheme.spacing
    HBCard(modifier = Modifier.fillMaxWidth()) {
        Text(question.title, style = MaterialTheme.typography.titleMedium)
        if (question.description.isNotBlank()) {
            Spacer(modifier = Modifier.size(spacing.xs))
            Text(
                text = question.description,
                color = HBColors.MutedForeground,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        if (question.helpText.isNotBlank()) {
            Spacer(modifier = Modifier.size(spacing.xs))
            Text(
                text = question.helpText,
                color = HBColors.Info,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        Spacer(modifier = Modifier.size(spacing.md))

        // "score" shares the single-choice input and "boolean_group" shares the multi-choice
        // input; any other type falls to the else branch.
        when (question.questionType) {
            "text", "long_text", "number" -> {
                // Only "long_text" gets a multi-line field. When the placeholder is blank, the
                // label falls back to a default prompt.
                HBTextField(
                    value = jsonElementAsString(formValues[question.code]),
                    onValueChange = onTextChanged,
                    modifier = Modifier.fillMaxWidth(),
                    label = question.placeholder.ifBlank { "Введите ответ" },
                    singleLine = question.questionType != "long_text",
                )
            }

            "single_choice", "score" -> {
                // The stored answer is read as a string, and an option counts as selected when
                // that string equals its code exactly, so at most one option of a single-choice
                // question is marked.
                val current = jsonElementAsString(formValues[question.code])
                Column(
                    verticalArrangement = Arrangement.spacedBy(spacing.sm),
                    horizontalAlignment = Alignment.Start,
                ) {
                    question.options.forEach { option ->
                        SelectableAnswerCard(
                            text = option.label,
                            selected = current == option.code,
                            onClick = { onSingleChoiceSelected(option.code) },
                        )
                    }
                }
            }

            "multi_choice", "boolean_group" -> {
                // Only a JsonArray value counts as a selection; a missing key or any other element
                // shape yields an empty list. JsonNull entries give a null contentOrNull and are
                // dropped, while jsonPrimitive on a nested object or array throws.
                val selected = (formValues[question.code] as? JsonArray)
                    ?.mapNotNull { it.jsonPrimitive.contentOrNull }
                    ?: emptyList()
                Column(
                    verticalArrangement = Arrangement.spacedBy(spacing.sm),
                    horizontalAlignment = Alignment.Start,
                ) {
                    // Each option is marked by membership in the selected list, so several options
                    // can be marked at once.
                    question.options.forEach { option ->
                        SelectableAnswerCard(
                            text = option.label,
                            selected = selected.contains(option.code),
                            onClick = { onMultiChoiceToggle(option.code) },
                        )
                    }
                }
            }

            else -> {
                // Unknown types show their type name in an error line and get no input, so such a
                // question cannot be answered on this screen.
                Text(
                    text = "Тип вопроса пока не поддержан в мобильном runtime: ${question.questionType}",
                    color = HBColors.Destructive,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
    }
}

/**
 * Shows one option as a full-width clickable card. Selection is marked with a check prefix and the
 * primary color, and the selected flag is owned by the caller, not by this card.
 */
@Composable
private fun SelectableAnswerCard(
    text: String,
    selected: Boolean,
    onClick: () -> Unit,
) {
    HBCard(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick),
    ) {
        Text(
            text = if (selected) "✓ $text" else text,
            color = if (selected) HBColors.Primary else MaterialTheme.colorScheme.onSurface,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}
