/*
 * Renders the measurements list from a view model's UI state. While loading it shows only a
 * spinner; otherwise it shows a scrolling column with a header, a colour legend, one of an error
 * card with retry, an empty-state card or one clickable card per measurement group, and a closing
 * hint card. Tapping a group forwards its ids to the caller's navigation callback, and retry calls
 * the view model's load again. Scroll shadows are drawn over the list in the same box.
 */
package com.bralatix.healthbag.feature.measurements

import com.bralatix.healthbag.data.measurements.PatientMeasurementGroup
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.clickable
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.bralatix.healthbag.core.ui.components.HBButton
import com.bralatix.healthbag.core.ui.components.HBCard
import com.bralatix.healthbag.core.ui.components.VerticalScrollShadows
import com.bralatix.healthbag.core.ui.theme.HBColors
import com.bralatix.healthbag.core.ui.theme.HBTheme
import com.bralatix.healthbag.feature.profile.components.ProfileSectionTopBar

@Composable
fun MeasurementsOverviewScreen(
    viewModel: MeasurementsOverviewViewModel,
    onBack: () -> Unit,
    onOpenMeasurement: (patientId: Int, methodId: Int) -> Unit,
) {
    // collectAsState re-reads uiState on every emission, so the branches below recompose as
    // loading, error and group data change.
    val state by viewModel.uiState.collectAsState()
    val spacing = HBTheme.spacing
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(HBColors.Background)
            .safeDrawingPadding(),
    ) {
        if (state.isLoading) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator()
            }
            // return@Box leaves the Box content lambda early, so while loading neither the list
            // nor the scroll shadows are composed.
            return@Box
        }

        // The bottom content padding is four times spacing.xxxl, so the last card can scroll well
        // clear of the bottom edge.
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(start = spacing.lg, end = spacing.lg, top = spacing.lg, bottom = spacing.xxxl * 4),
            verticalArrangement = Arrangement.spacedBy(spacing.md),
        ) {
            item {
                ProfileSectionTopBar(title = "Мои измерения", onBack = onBack)
            }
            item {
                HealthDeviationsRow()
            }
            // The error branch takes precedence: when errorMessage is set, no groups are shown
            // even if the state holds some. The empty card appears only when there is no error and
            // zero groups.
            if (state.errorMessage != null) {
                item {
                    HBCard(Modifier.fillMaxWidth()) {
                        Text(
                            text = state.errorMessage ?: "Не удалось загрузить измерения",
                            color = HBColors.MutedForeground,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                        Spacer(Modifier.size(spacing.md))
                        // Retry is wired straight to the view model's load. The screen leaves the
                        // error branch only when uiState emits a state without an error.
                        HBButton(
                            text = "Повторить",
                            onClick = viewModel::load,
                            modifier = Modifier.fillMaxWidth(),
                        )
                    }
                }
            } else if (state.groups.isEmpty()) {
                item {
                    EmptyMeasurementsCard()
                }
            } else {
                // Items are keyed by groupId so Compose keeps item identity across reloads.
                // LazyColumn requires unique keys, so duplicate groupIds in one list make it
                // throw.
                items(state.groups, key = { it.groupId }) { group ->
                    MeasurementGroupRow(
                        group = group,
                        onOpenMeasurement = onOpenMeasurement,
                    )
                }
            }
            // The hint card follows the content in every non-loading state, including the error
            // and empty cases.
            item {
                AssistantCard()
            }
        }
        // It is composed after the LazyColumn in the same Box, so the shadows are drawn on top of
        // the list content.
        VerticalScrollShadows(
            topColor = HBColors.Background,
            bottomColor = HBColors.Background,
        )
    }
}

/**
 * Legend of the colours the measurement lists use for normal values and deviations.
 */
@Composable
private fun HealthDeviationsRow() {
    Row(horizontalArrangement = Arrangement.spacedBy(HBTheme.spacing.md)) {
        // There are three fixed label and colour pairs, each drawn as a 10 dp filled circle
        // followed by its label.
        listOf("Норма" to HBColors.Success, "Отклонение" to HBColors.Warning, "Критично" to HBColors.Destructive).forEach { (label, color) ->
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(HBTheme.spacing.xs)) {
                Box(Modifier.size(10.dp).background(color, CircleShape))
                Text(label, style = MaterialTheme.typography.bodySmall, color = HBColors.MutedForeground)
            }
        }
    }
}

/**
 * This card is shown only when loading has finished without an error and the group list is empty.
 */
@Composable
private fun EmptyMeasurementsCard() {
    HBCard(Modifier.fillMaxWidth()) {
        Text("Измерения пока не назначены", style = MaterialTheme.typography.titleMedium)
        Text("Когда врач назначит измерения, они появятся здесь.", color = HBColors.MutedForeground)
    }
}

@Composable
private fun MeasurementGroupRow(
    group: PatientMeasurementGroup,
    onOpenMeasurement: (Int, Int) -> Unit,
) {
    // The whole card is the click target. It passes groupId as the callback's first argument and
    // primaryMetricId as its second.
    HBCard(Modifier.fillMaxWidth().clickable { onOpenMeasurement(group.groupId, group.primaryMetricId) }) {
        Text(group.name, style = MaterialTheme.typography.titleMedium)
        Text(group.description, style = MaterialTheme.typography.bodySmall, color = HBColors.MutedForeground)
    }
}

@Composable
private fun AssistantCard() {
    HBCard(Modifier.fillMaxWidth()) {
        Text("Подсказка", style = MaterialTheme.typography.titleMedium)
        Text(
            "Откройте измерение, чтобы посмотреть график и историю или добавить новое значение с устройства.",
            color = HBColors.MutedForeground,
        )
    }
}
