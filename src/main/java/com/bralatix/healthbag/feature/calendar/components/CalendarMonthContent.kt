/*
 * Renders the calendar month screen from a CalendarUiState: a fixed header with month navigation,
 * then a rounded sheet holding one scrolling list. The list shows the month grid, the selected
 * day's title, that day's agenda entries or an empty notice, and an optional error. Scroll
 * shadows, a loading indicator and a booking button are layered over the list. User actions leave
 * only through the callbacks. The function keeps no state of its own and redraws from whatever
 * state the caller passes in.
 */
package com.bralatix.healthbag.feature.calendar.components

import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.bralatix.healthbag.core.ui.components.HBButton
import com.bralatix.healthbag.core.ui.components.VerticalScrollShadows
import com.bralatix.healthbag.core.ui.theme.HBColors
import com.bralatix.healthbag.feature.calendar.CalendarAgendaType
import com.bralatix.healthbag.feature.calendar.CalendarUiState
import java.time.LocalDate

@Composable
fun CalendarMonthContent(
    state: CalendarUiState,
    onPreviousMonth: () -> Unit,
    onNextMonth: () -> Unit,
    onSelectDay: (LocalDate) -> Unit,
    onBookConsultation: () -> Unit,
    onOpenMeasurementDetails: (groupId: Int?, primaryMetricId: Int?) -> Unit,
) {
    Column(
        modifier = Modifier.fillMaxSize(),
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.Top,
    ) {
        // The header sits outside the sheet and the list, so it stays in place while the list
        // scrolls.
        CalendarHeroHeader(
            title = state.monthTitle,
            onPreviousMonth = onPreviousMonth,
            onNextMonth = onNextMonth,
        )

        // Only the top corners are rounded. The sheet takes all the height left below the header.
        Surface(
            modifier = Modifier.fillMaxSize(),
            shape = RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp),
            color = HBColors.Background,
        ) {
            // The Box draws its children in declaration order. The list comes first, so the
            // shadows, the loader and the button are painted over it.
            Box(
                modifier = Modifier
                    .fillMaxSize(),
                contentAlignment = Alignment.TopStart,
            ) {
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(
                        start = 14.dp,
                        top = 10.dp,
                        end = 14.dp,
                        bottom = if (state.canBookConsultation) 112.dp else 24.dp,
                    ),
                    verticalArrangement = Arrangement.spacedBy(16.dp),
                ) {
                    item {
                        // The whole grid is one list item, so it scrolls together with the agenda.
                        // A tapped day is forwarded to onSelectDay as a LocalDate.
                        CalendarMonthGrid(
                            monthDays = state.monthDays,
                            onSelectDay = onSelectDay,
                        )
                    }

                    item {
                        Text(
                            text = state.selectedDayTitle,
                            style = MaterialTheme.typography.titleMedium,
                            color = HBColors.Foreground,
                            modifier = Modifier.padding(top = 4.dp, bottom = 2.dp),
                        )
                    }

                    // This check reads only agendaItems. The empty notice can therefore appear
                    // while isDayLoading is still true.
                    if (state.agendaItems.isEmpty()) {
                        item {
                            InlineCalendarEmpty("На этот день ничего не запланировано")
                        }
                    } else {
                        items(
                            items = state.agendaItems,
                            key = { it.id },
                        ) { item ->
                            when (item.type) {
                                // Only Measurement entries get a click handler. Every other type
                                // goes to CalendarAgendaCard with no callback.
                                CalendarAgendaType.Measurement -> {
                                    // The ids are passed through as they are and may be null; the
                                    // callback receives both unchanged.
                                    MeasurementAgendaCard(
                                        item = item,
                                        onClick = {
                                            onOpenMeasurementDetails(
                                                item.measurementGroupId,
                                                item.primaryMetricId,
                                            )
                                        },
                                    )
                                }

                                else -> CalendarAgendaCard(item = item)
                            }
                        }
                    }

                    // The error item is appended after the agenda rather than replacing it. The
                    // day's entries and the error message can therefore show at the same time.
                    state.errorMessage?.let { errorMessage ->
                        item {
                            InlineCalendarError(message = errorMessage)
                        }
                    }
                }

                // Both edge shadows use the sheet's background color, so content appears to fade
                // out at the top and bottom of the list.
                VerticalScrollShadows(
                    topColor = HBColors.Background,
                    bottomColor = HBColors.Background,

                )

                // One shared indicator covers both month and day loading. It sits 14dp below the
                // top of the sheet, over the list.
                if (state.isMonthLoading || state.isDayLoading) {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(top = 14.dp),
                        contentAlignment = Alignment.TopCenter,
                    ) {
                        Surface(
                            shape = RoundedCornerShape(18.dp),
                            color = HBColors.Background,
                            border = BorderStroke(1.dp, Color(0xFFE5E7EB)),
                            shadowElevation = 2.dp,
                        ) {
                            CalendarLoadingIndicator()
                        }
                    }
                }

                // The same flag also sets the list's 112dp bottom padding. If the visibility rule
                // for this button changes, the padding condition must change with it.
                if (state.canBookConsultation) {
                    Box(
                        modifier = Modifier
                            .align(Alignment.BottomCenter)
                            .fillMaxWidth()
                            .background(Color.Transparent)
                            .padding(
                                start = 16.dp,
                                end = 16.dp,
                                top = 16.dp,
                                bottom = 16.dp,
                            ),
                        contentAlignment = Alignment.TopStart,
                    ) {
                        HBButton(
                            text = "Запланировать консультацию",
                            onClick = onBookConsultation,
                            modifier = Modifier.fillMaxWidth(),
                        )
                    }
                }
            }
        }
    }
}
