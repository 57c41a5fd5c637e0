/*
 * Renders the dashboard from the view model's UI state and picks one of three layouts: a
 * full-screen spinner during the first load, a full-screen error with retry and logout when
 * nothing has loaded, or a header with a week-day selector above a lazy event feed. The feed shows
 * an empty-state card when there are no events, an inline error card after the events, and a small
 * overlay while another day loads. Medication buttons open a confirmation dialog held in local
 * remembered state, and only the dialog's confirm button calls the view model. Event times are
 * shown as HH:mm through formatEventTime.
 */
package com.bralatix.healthbag.feature.dashboard

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.bralatix.healthbag.core.ui.components.HBButton
import com.bralatix.healthbag.core.ui.components.HBButtonVariant
import com.bralatix.healthbag.core.ui.components.VerticalScrollShadows
import com.bralatix.healthbag.core.ui.theme.HBColors
import com.bralatix.healthbag.core.ui.theme.HBTheme
import com.bralatix.healthbag.core.ui.theme.rememberHBAdaptiveMetrics
import com.bralatix.healthbag.feature.dashboard.components.DashboardHeader
import com.bralatix.healthbag.feature.dashboard.components.WeekDaySelector
import com.bralatix.healthbag.feature.dashboard.model.MedicationAction
import com.bralatix.healthbag.feature.dashboard.model.DashboardEventType
import com.bralatix.healthbag.feature.dashboard.model.DashboardEventUi
import com.bralatix.healthbag.feature.dashboard.components.AlertCard
import com.bralatix.healthbag.feature.dashboard.components.ConsultationCard
import com.bralatix.healthbag.feature.dashboard.components.MeasurementCard
import com.bralatix.healthbag.feature.dashboard.components.MedicationCard
import com.bralatix.healthbag.feature.dashboard.components.RecommendationCard
import com.bralatix.healthbag.core.navigation.AppDestinations
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import java.time.Instant
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * A 24-hour pattern shared by all three parse branches, so every card shows the same time format.
 */
private val timeFormatter = DateTimeFormatter.ofPattern("HH:mm")

// Tries offset, instant and local date-time forms in turn; empty string when none parses.
private fun formatEventTime(value: String?): String {
    // Null or blank input returns an empty label before any parsing is tried.
    if (value.isNullOrBlank()) return ""
    // The offset and Instant branches convert to the system default zone.
    return runCatching { OffsetDateTime.parse(value).atZoneSameInstant(ZoneId.systemDefault()).toLocalTime().format(timeFormatter) }
        .getOrElse {
            // Reached only when the offset parse throws.
            runCatching {
                Instant.parse(value).atZone(ZoneId.systemDefault()).toLocalTime().format(timeFormatter)
            }.getOrElse {
                // A local date-time carries no zone, so its clock time is kept without conversion:
                // a value ending in T14:05 gives "14:05". If this also fails, the label is empty.
                runCatching { LocalDateTime.parse(value).toLocalTime().format(timeFormatter) }
                    .getOrDefault("")
            }
        }
}

/**
 * onLogout is handed to the view model's logout rather than called here. onOpenMeasurementDetails
 * receives a route string already built by AppDestinations.
 */
@Composable
fun DashboardScreen(
    viewModel: DashboardViewModel,
    onLogout: () -> Unit,
    onOpenMeasurementDetails: (String) -> Unit,
) {
    // Each new emission of uiState triggers recomposition of the whole screen.
    val uiState by viewModel.uiState.collectAsState()
    val spacing = HBTheme.spacing
    val adaptive = rememberHBAdaptiveMetrics()
    // This inset is added to the list's bottom padding so the last card can scroll clear of the
    // navigation bar.
    val navBottom = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()
    // Null means no dialog. EventRow sets it, and confirm, cancel and outside dismissal each clear
    // it.
    var pendingMedicationDialog by remember { mutableStateOf<PendingMedicationDialog?>(null) }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(HBColors.Background)
    ) {
        // Initial loading is checked first, so it wins even when an error is already set.
        if (uiState.isInitialLoading) {
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center,
            ) {
                CircularProgressIndicator()
            }
        } else if (uiState.errorMessage != null && uiState.days.isEmpty() && uiState.events.isEmpty()) {
            // This branch shows only when there is an error and neither days nor events exist; any
            // other error is shown inline in the feed.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(adaptive.horizontalPadding),
                verticalArrangement = Arrangement.spacedBy(spacing.lg),
                horizontalAlignment = Alignment.Start,
            ) {
                Text(text = "Не удалось загрузить главную", style = MaterialTheme.typography.titleLarge)
                // uiState is a delegated property, so the null check above does not smart-cast
                // errorMessage, and the elvis supplies a fallback.
                Text(text = uiState.errorMessage ?: "Ошибка загрузки", style = MaterialTheme.typography.bodyLarge)
                // Retrying reloads the currently selected date rather than today.
                HBButton(
                    text = "Повторить",
                    onClick = { viewModel.loadDashboard(uiState.selectedDate) },
                    modifier = Modifier.fillMaxWidth(),
                )
                // The view model receives the callback and decides when navigation away happens.
                HBButton(
                    text = "Выйти",
                    onClick = { viewModel.logout(onLogout) },
                    modifier = Modifier.fillMaxWidth(),
                    variant = HBButtonVariant.Destructive,
                )
            }
        } else {
            Column(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // The header takes a trailing content slot, which hosts the day selector.
                DashboardHeader(firstName = uiState.firstName) {
                    // indexOfFirst returns -1 when no day is flagged or the list is empty;
                    // coercing it to 0 highlights the first slot.
                    val selectedIndex = uiState.days.indexOfFirst { it.isSelected }.coerceAtLeast(0)
                    // onSelect maps the tapped index back to a day and sends its isoDate to the
                    // view model. getOrNull drops an index outside the list.
                    WeekDaySelector(
                        days = uiState.days,
                        selectedIndex = selectedIndex,
                        onSelect = { index ->
                            uiState.days.getOrNull(index)?.let { viewModel.onDaySelected(it.isoDate) }
                        },
                    )
                }

                // Compact heights get a tighter gap between the header and the feed.
                val contentTopSpacing = if (adaptive.isCompactHeight) 18.dp else 24.dp
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(top = contentTopSpacing),
                ) {
                    // The bottom padding is listBottomSpacing plus the navigation-bar inset. For
                    // example, 24.dp plus a 48.dp inset leaves the last item 72.dp above the
                    // screen bottom.
                    LazyColumn(
                        modifier = Modifier
                            .fillMaxSize(),
                        contentPadding = PaddingValues(
                            start = adaptive.horizontalPadding,
                            end = adaptive.horizontalPadding,
                            top = 8.dp,
                            bottom = adaptive.listBottomSpacing + navBottom,
                        ),
                        verticalArrangement = Arrangement.spacedBy(if (adaptive.isCompactHeight) 12.dp else 14.dp),
                    ) {
                        // With no events, the feed holds a single empty-state item whose wording
                        // depends on whether a current rehab case exists.
                        if (uiState.events.isEmpty()) {
                            item {
                                EmptyDashboardState(hasCurrentRehabCase = uiState.hasCurrentRehabCase)
                            }
                        } else {
                            // Keys come from event.id, so ids must be unique within the list
                            // because LazyColumn rejects duplicate keys. The medication callback
                            // captures both the event and the chosen action for the dialog.
                            items(items = uiState.events, key = { it.id }) { event ->
                                EventRow(
                                    event = event,
                                    onOpenMeasurementDetails = onOpenMeasurementDetails,
                                    onRequestMedicationAction = { action ->
                                        pendingMedicationDialog = PendingMedicationDialog(event, action)
                                    },
                                )
                            }
                        }

                        // The inline error is appended after the events so the loaded list stays
                        // usable. The full-screen branch above already handles the case with no
                        // days and no events.
                        if (uiState.errorMessage != null) {
                            // This uses the same elvis fallback as the full-screen error, for the
                            // same smart-cast reason.
                            item {
                                InlineDashboardError(
                                    message = uiState.errorMessage ?: "Ошибка загрузки",
                                    onRetry = { viewModel.loadDashboard(uiState.selectedDate) },
                                )
                            }
                        }
                    }

                    // Declared after the list in the same Box, the shadows draw over the list's
                    // top and bottom edges.
                    VerticalScrollShadows(
                        topColor = HBColors.Background,
                        bottomColor = HBColors.Background,
                    )

                    // While another day loads, the previous events stay visible and a small pill
                    // is drawn over them at the top.
                    if (uiState.isDayLoading) {
                        Box(
                            modifier = Modifier
                                .fillMaxSize()
                                .padding(horizontal = adaptive.horizontalPadding, vertical = 8.dp),
                            contentAlignment = Alignment.TopCenter,
                        ) {
                            // A nearly opaque white keeps the pill readable over the cards beneath
                            // it.
                            Surface(
                                tonalElevation = 0.dp,
                                shadowElevation = 2.dp,
                                shape = RoundedCornerShape(18.dp),
                                color = Color.White.copy(alpha = 0.96f),
                                border = BorderStroke(1.dp, Color(0xFFE8EDF3)),
                            ) {
                                DayLoadingContent()
                            }
                        }
                    }
                }
            }
        }

        // The dialog sits in the outer Box, outside the three state branches. Confirm sends the
        // event id and action to the view model and then clears the state; cancel only clears it.
        pendingMedicationDialog?.let { dialog ->
            AlertDialog(
                onDismissRequest = { pendingMedicationDialog = null },
                confirmButton = {
                    TextButton(
                        onClick = {
                            viewModel.applyMedicationAction(dialog.event.id, dialog.action)
                            pendingMedicationDialog = null
                        }
                    ) {
                        Text(
                            when (dialog.action) {
                                // Each `when` over MedicationAction is exhaustive, so a new action
                                // fails compilation until all three are updated.
                                MedicationAction.Take -> "Подтвердить"
                                MedicationAction.Postpone -> "Отложить"
                            }
                        )
                    }
                },
                dismissButton = {
                    TextButton(onClick = { pendingMedicationDialog = null }) {
                        DismissButtonLabel()
                    }
                },
                title = {
                    Text(
                        when (dialog.action) {
                            // The title changes with the action, while the confirm label above
                            // stays short.
                            MedicationAction.Take -> "Подтвердить приём"
                            MedicationAction.Postpone -> "Отложить приём"
                        }
                    )
                },
                text = {
                    Text(
                        when (dialog.action) {
                            // The event title is quoted inside guillemets so the user can see
                            // which medication is affected.
                            MedicationAction.Take -> "Подтвердить, что лекарство «${dialog.event.title}» принято?"
                            MedicationAction.Postpone -> "Подтвердить, что приём лекарства «${dialog.event.title}» нужно отложить?"
                        }
                    )
                },
            )
        }
    }
}

/**
 * Holds the whole event, not just its id, so the dialog text can show the title.
 */
private data class PendingMedicationDialog(val event: DashboardEventUi, val action: MedicationAction)

/**
 * One feed row: the card for the event's type. Only a measurement with a navigation target opens
 * its details.
 */
@Composable
private fun EventRow(
    event: DashboardEventUi,
    onOpenMeasurementDetails: (String) -> Unit,
    onRequestMedicationAction: (MedicationAction) -> Unit,
) {
    /**
     * The label is computed for every type, because every card receives it.
     */
    val timeLabel = formatEventTime(event.occurredAt)
    when (event.type) {
        // onClick is null when the event has no navigationTarget. Otherwise the route is built
        // from the target's groupId and primaryMetricId.
        DashboardEventType.Measurement -> MeasurementCard(
            event = event,
            timeLabel = timeLabel,
            onClick = event.navigationTarget?.let { target ->
                { onOpenMeasurementDetails(AppDestinations.measurementDetails(target.groupId, target.primaryMetricId)) }
            },
        )
        // Both buttons only request the confirmation dialog; nothing reaches the view model until
        // the user confirms.
        DashboardEventType.Medication -> MedicationCard(
            event = event,
            timeLabel = timeLabel,
            onTakeClick = { onRequestMedicationAction(MedicationAction.Take) },
            onPostponeClick = { onRequestMedicationAction(MedicationAction.Postpone) },
        )
        // Alert, consultation and recommendation cards get no callbacks, only the event and its
        // time label.
        DashboardEventType.Alert -> AlertCard(event, timeLabel)
        DashboardEventType.Consultation -> ConsultationCard(event, timeLabel)
        DashboardEventType.Recommendation -> RecommendationCard(event, timeLabel)
    }
}

/**
 * A compact spinner with a caption, placed inside the top overlay during a day reload.
 */
@Composable
private fun DayLoadingContent() {
    Row(
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
        Text("Загружаем день...", color = HBColors.MutedForeground)
    }
}

/**
 * The cancel label for the medication confirmation dialog.
 */
@Composable
private fun DismissButtonLabel() {
    Text("Отмена")
}

/**
 * Picks its title and subtitle from hasCurrentRehabCase: with a case it reports an empty day, and
 * without one it says no case is assigned. Padding shrinks on compact width and height.
 */
@Composable
private fun EmptyDashboardState(hasCurrentRehabCase: Boolean) {
    val adaptive = rememberHBAdaptiveMetrics()
    val title = if (hasCurrentRehabCase) {
        "На выбранный день событий нет"
    } else {
        "Текущий кейс пока не назначен"
    }
    val subtitle = if (hasCurrentRehabCase) {
        "Когда появятся измерения, лекарства, консультации, рекомендации или алерты, они будут показаны здесь."
    } else {
        "После назначения активного кейса здесь появятся события по лечению и наблюдению."
    }

    // The border color matches the day-loading pill, giving both the same outline.
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(adaptive.cardCorner),
        color = Color.White,
        border = BorderStroke(1.dp, Color(0xFFE8EDF3)),
        tonalElevation = 0.dp,
        shadowElevation = 1.dp,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(
                    horizontal = if (adaptive.isCompactWidth) 16.dp else 18.dp,
                    vertical = if (adaptive.isCompactHeight) 16.dp else 20.dp,
                ),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = title,
                color = HBColors.Foreground,
                style = MaterialTheme.typography.titleLarge,
            )
            Text(
                text = subtitle,
                color = HBColors.MutedForeground,
                style = MaterialTheme.typography.bodyLarge,
            )
        }
    }
}

/**
 * A red-tinted card placed after the feed's events, so the loaded content stays usable while a
 * partial failure is reported.
 */
@Composable
private fun InlineDashboardError(
    message: String,
    onRetry: () -> Unit,
) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(18.dp),
        color = Color(0xFFFFF1F2),
        border = BorderStroke(1.dp, Color(0xFFFECDD3)),
        tonalElevation = 0.dp,
        shadowElevation = 0.dp,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = "Не всё удалось обновить",
                color = Color(0xFFB42318),
                style = MaterialTheme.typography.titleMedium,
            )
            Text(
                text = message,
                color = Color(0xFFB42318),
                style = MaterialTheme.typography.bodyMedium,
            )
            // Unlike the full-screen retry, this button uses the outline variant and is not
            // stretched to full width.
            HBButton(
                text = "Повторить",
                onClick = onRetry,
                variant = HBButtonVariant.Outline,
            )
        }
    }
}
