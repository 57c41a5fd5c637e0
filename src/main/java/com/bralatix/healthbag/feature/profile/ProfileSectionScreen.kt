/*
 * Shows one profile section from a view model's state: a centred spinner while loading, an error
 * card with a retry button, or the section's content. ProfileSectionScreen collects the state flow
 * and picks a branch in a fixed order. ProfileSectionContent receives the title and a
 * ProfileSectionContent value and hands the list builder to a per-section item function. Both the
 * error branch and the content keep the same top bar, so the back callback stays reachable in
 * either case.
 */
package com.bralatix.healthbag.feature.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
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
import androidx.compose.ui.unit.dp

import com.bralatix.healthbag.core.ui.components.HBButton
import com.bralatix.healthbag.core.ui.components.HBCard
import com.bralatix.healthbag.core.ui.components.VerticalScrollShadows
import com.bralatix.healthbag.core.ui.theme.HBColors
import com.bralatix.healthbag.core.ui.theme.HBTheme
import com.bralatix.healthbag.feature.profile.components.NotReadyCard
import com.bralatix.healthbag.feature.profile.components.ProfileSectionTopBar
import com.bralatix.healthbag.feature.profile.sections.anamnesisSectionItems
import com.bralatix.healthbag.feature.profile.sections.contactsSectionItems
import com.bralatix.healthbag.feature.profile.sections.currentDiseaseSectionItems
import com.bralatix.healthbag.feature.profile.sections.devicesSectionItems
import com.bralatix.healthbag.feature.profile.sections.measurementGuideSectionItems
import com.bralatix.healthbag.feature.profile.sections.personalDataSectionItems
import com.bralatix.healthbag.feature.profile.sections.recommendationsSectionItems
import com.bralatix.healthbag.feature.profile.sections.surveysSectionItems

@Composable
fun ProfileSectionScreen(
    viewModel: ProfileSectionViewModel,
    onBack: () -> Unit,
) {
    // collectAsState recomposes this screen each time the view model emits a new state.
    val uiState by viewModel.uiState.collectAsState()
    val spacing = HBTheme.spacing

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(HBColors.Background)
            .safeDrawingPadding(),
    ) {
        // The branches are checked in order, so a state that is loading and also carries an error
        // shows only the spinner. If the state is not loading, has no error and has null content,
        // no branch matches and the box stays empty.
        when {
            uiState.isLoading -> {
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center,
                ) { CircularProgressIndicator() }
            }

            // The error view is built as a LazyColumn with the top bar as its first item, so the
            // title and back action stay visible alongside the message.
            uiState.errorMessage != null -> {
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(spacing.lg),
                    verticalArrangement = Arrangement.spacedBy(spacing.lg),
                ) {
                    item { ProfileSectionTopBar(title = uiState.title, onBack = onBack) }
                    item {
                        HBCard(modifier = Modifier.fillMaxWidth()) {
                            Text(
                                text = "Не удалось загрузить раздел",
                                style = MaterialTheme.typography.titleMedium,
                            )
                            Spacer(Modifier.size(spacing.sm))
                            // uiState is a delegated local, so the compiler cannot smart-cast
                            // errorMessage after the branch check. The elvis operator supplies the
                            // String type that Text needs.
                            Text(
                                text = uiState.errorMessage ?: "Ошибка загрузки",
                                style = MaterialTheme.typography.bodyMedium,
                                color = HBColors.MutedForeground,
                            )
                            Spacer(Modifier.size(spacing.lg))
                            // Retry calls the view model's load again. The screen only reflects
                            // the result through the next uiState it collects.
                            HBButton(
                                text = "Повторить",
                                onClick = viewModel::load,
                                modifier = Modifier.fillMaxWidth(),
                            )
                        }
                    }
                }
            }

            uiState.content != null -> {
                // The non-null assertion is needed for the same smart-cast reason. The branch
                // condition has just checked content for null.
                ProfileSectionContent(
                    title = uiState.title,
                    content = uiState.content!!,
                    onBack = onBack,
                )
            }
        }
    }
}

/**
 * Shares its name with the content type. Kotlin resolves the parameter's type annotation to the
 * type, and the call above resolves to this function.
 */
@Composable
private fun ProfileSectionContent(
    title: String,
    content: ProfileSectionContent,
    onBack: () -> Unit,
) {
    val spacing = HBTheme.spacing

    Box(modifier = Modifier.fillMaxSize()) {
        // The bottom padding is four times the largest spacing step, so the last section can
        // scroll well clear of the bottom edge. The trailing spacer item adds to this.
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(
                start = spacing.lg,
                end = spacing.lg,
                top = spacing.lg,
                bottom = spacing.xxxl * 4,
            ),
            verticalArrangement = Arrangement.spacedBy(spacing.lg),
        ) {
            item { ProfileSectionTopBar(title = title, onBack = onBack) }

            // Each section function is an extension on the list scope that appends its own items
            // after the top bar. Because the subject is a sealed type, this when must cover every
            // subtype, so a new section type needs a branch here.
            when (content) {
                is ProfileSectionContent.Recommendations -> recommendationsSectionItems(content.data)
                is ProfileSectionContent.CurrentDisease   -> currentDiseaseSectionItems(content.data)
                is ProfileSectionContent.Anamnesis        -> anamnesisSectionItems(content.data)
                is ProfileSectionContent.Surveys          -> surveysSectionItems(content.data)
                is ProfileSectionContent.PersonalData     -> personalDataSectionItems(content.data)
                is ProfileSectionContent.Contacts         -> contactsSectionItems(content.data)
                is ProfileSectionContent.Devices          -> devicesSectionItems(content.data)
                is ProfileSectionContent.MeasurementGuides -> measurementGuideSectionItems(content.data)
                is ProfileSectionContent.NotReady -> {
                    // A NotReady section contributes exactly one card, built from its description
                    // and note.
                    item { NotReadyCard(content.description, content.note) }
                }
            }

            // Trailing space after the last section
            item { Spacer(Modifier.height(24.dp)) }
        }

        // Declared after the LazyColumn inside the same Box, so it is drawn on top of the list.
        // Both shadow colours are the screen background.
        VerticalScrollShadows(
            topColor = HBColors.Background,
            bottomColor = HBColors.Background,
        )
    }
}
