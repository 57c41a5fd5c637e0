/*
 * Shows the slot-picking step of a booking: a header titled with the chosen day sits above a
 * rounded sheet. While slots load, the sheet holds only a spinner; otherwise it holds the curator
 * line, a scrollable slot list, any error, and confirm and back buttons. The composable keeps no
 * state of its own: selecting and booking go up through callbacks, and their results appear only
 * through the next CalendarUiState passed in.
 */
package com.bralatix.healthbag.feature.calendar.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.bralatix.healthbag.core.ui.components.HBButton
import com.bralatix.healthbag.core.ui.components.HBButtonVariant
import com.bralatix.healthbag.core.ui.theme.HBColors
import com.bralatix.healthbag.feature.calendar.CalendarUiState

/**
 * onSelectSlot receives the tapped slot's startsAt string, so the caller must map that string back
 * to a slot and mark it isSelected in the next state.
 */
@Composable
internal fun CalendarSlotsContent(
    state: CalendarUiState,
    onBack: () -> Unit,
    onSelectSlot: (String) -> Unit,
    onBook: () -> Unit,
) {
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The hero action button is hidden and onCalendarClick does nothing, so on this step the
        // header only offers back navigation.
        CalendarHeroHeader(
            title = state.selectedDayTitle,
            onBack = onBack,
            onCalendarClick = {},
            showHeroActionButton = false,
        )
        Surface(
            modifier = Modifier.fillMaxSize(),
            shape = RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp),
            color = HBColors.Background,
        ) {
            // While slots load, the whole sheet is replaced by a centred spinner, so the buttons
            // and any error message are hidden until loading ends.
            if (state.isSlotsLoading) {
                Column(
                    modifier = Modifier.fillMaxSize(),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    CircularProgressIndicator()
                }
            } else {
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(horizontal = 16.dp, vertical = 14.dp),
                    verticalArrangement = Arrangement.spacedBy(14.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    // An empty or whitespace-only curator name skips the info line entirely.
                    if (state.curatorName.isNotBlank()) {
                        InlineCalendarInfo("Куратор: ${state.curatorName}")
                    }

                    // weight(1f) gives the list all height left after the info line and buttons,
                    // keeping both buttons pinned at the bottom while the slots scroll.
                    LazyColumn(
                        modifier = Modifier.weight(1f),
                        verticalArrangement = Arrangement.spacedBy(10.dp),
                        contentPadding = PaddingValues(bottom = 8.dp),
                    ) {
                        if (state.slots.isEmpty()) {
                            item {
                                InlineCalendarEmpty("Нет свободных слотов на выбранный день")
                            }
                        } else {
                            // startsAt serves as the item key, so each slot in the list needs a
                            // distinct startsAt value.
                            items(
                                items = state.slots,
                                key = { slot -> slot.startsAt },
                            ) { slot ->
                                CalendarSlotCard(
                                    slot = slot,
                                    onClick = { onSelectSlot(slot.startsAt) },
                                )
                            }
                        }

                        // The error item is added after either the slots or the empty message, so
                        // it can show alongside both.
                        state.errorMessage?.let { error ->
                            item { InlineCalendarError(error) }
                        }
                    }

                    // Confirm is enabled only when at least one slot is selected and no booking is
                    // running; with nothing selected it stays disabled.
                    HBButton(
                        text = if (state.isBooking) "Записываем..." else "Подтвердить запись",
                        onClick = onBook,
                        modifier = Modifier.fillMaxWidth(),
                        enabled = state.slots.any { it.isSelected } && !state.isBooking,
                    )
                    // This button calls the same onBack as the header.
                    HBButton(
                        text = "Назад",
                        onClick = onBack,
                        modifier = Modifier.fillMaxWidth(),
                        variant = HBButtonVariant.Outline,
                    )
                }
            }
        }
    }
}
