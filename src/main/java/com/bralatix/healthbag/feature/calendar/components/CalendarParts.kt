/*
 * Shared building blocks for the calendar screens: the image header with its glyph actions, the
 * month grid, agenda and slot cards, and small inline status texts. Each piece draws only the data
 * it receives from CalendarMonthDayUi, CalendarAgendaItemUi or ConsultationSlotUi and reports taps
 * through callbacks, so all selection state stays with the caller. Colour carries meaning
 * throughout: Info marks consultations, Warning medications and Success measurements, in both the
 * grid dots and the agenda accents.
 */
package com.bralatix.healthbag.feature.calendar.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.bralatix.healthbag.R
import com.bralatix.healthbag.core.ui.theme.HBColors
import com.bralatix.healthbag.core.ui.theme.HBTheme
import com.bralatix.healthbag.core.ui.theme.rememberHBAdaptiveMetrics
import com.bralatix.healthbag.feature.calendar.CalendarAgendaItemUi
import com.bralatix.healthbag.feature.calendar.CalendarAgendaType
import com.bralatix.healthbag.feature.calendar.CalendarMonthDayUi
import com.bralatix.healthbag.feature.calendar.ConsultationSlotUi
import java.time.LocalDate

/**
 * Header over the calendar sheet. The month view passes the month arrows, the slots view passes
 * only onBack, so every action is optional.
 */
@Composable
internal fun CalendarHeroHeader(
    title: String,
    onPreviousMonth: (() -> Unit)? = null,
    onNextMonth: (() -> Unit)? = null,
    onBack: (() -> Unit)? = null,
    onCalendarClick: () -> Unit = {},
    showHeroActionButton: Boolean = true,
) {
    val adaptive = rememberHBAdaptiveMetrics()
    // The height comes from the adaptive metrics, and the background image is cropped to fill
    // whatever size that gives.
    Box(Modifier.fillMaxWidth().height(adaptive.headerHeight)) {
        Image(
            painter = painterResource(R.drawable.main_bg),
            contentDescription = null,
            contentScale = ContentScale.Crop,
            modifier = Modifier.matchParentSize(),
        )
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .statusBarsPadding()
                .padding(horizontal = HBTheme.spacing.lg, vertical = HBTheme.spacing.md),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The title's weight(1f) gives it all the width the glyph buttons leave. With ‹ and ›
            // on both sides it is centred, while ← alone shifts it to the right.
            onBack?.let { HeroAction("←", it) }
            onPreviousMonth?.let { HeroAction("‹", it) }
            Text(
                text = title,
                color = Color.White,
                style = MaterialTheme.typography.titleLarge,
                textAlign = TextAlign.Center,
                modifier = Modifier.weight(1f),
            )
            onNextMonth?.let { HeroAction("›", it) }
            // The ☰ glyph appears only when there is neither a back nor a previous-month action.
            // For example, the month view with ‹ supplied shows no ☰ even when
            // showHeroActionButton is true.
            if (showHeroActionButton && onBack == null && onPreviousMonth == null) HeroAction("☰", onCalendarClick)
        }
    }
}

/**
 * Draws one header action as a white glyph inside a TextButton, using the title's text style.
 */
@Composable
private fun HeroAction(label: String, onClick: () -> Unit) {
    TextButton(onClick = onClick) {
        Text(label, color = Color.White, style = MaterialTheme.typography.titleLarge)
    }
}

/**
 * Column headers in Monday-to-Sunday order. The grid lays monthDays out in this same order,
 * because it splits the list into rows of seven with no date-based offset.
 */
private val WEEK_DAYS = listOf("Пн", "Вт", "Ср", "Чт", "Пт", "Сб", "Вс")

/**
 * Monday-first grid; each day shows one dot per kind of event it has.
 */
@Composable
internal fun CalendarMonthGrid(
    monthDays: List<CalendarMonthDayUi>,
    onSelectDay: (LocalDate) -> Unit,
) {
    val adaptive = rememberHBAdaptiveMetrics()
    Column(Modifier.fillMaxWidth().height(adaptive.calendarGridHeight)) {
        Row(Modifier.fillMaxWidth()) {
            WEEK_DAYS.forEach { Text(it, color = HBColors.MutedForeground, textAlign = TextAlign.Center, modifier = Modifier.weight(1f)) }
        }
        // chunked(7) turns the flat day list into week rows. A 42-day list gives six rows, which
        // share equally, through weight(1f), the fixed height left under the weekday labels. If
        // the list size is not a multiple of seven, the last row is shorter and its cells widen to
        // fill the row.
        monthDays.chunked(7).forEach { week ->
            Row(Modifier.fillMaxWidth().weight(1f)) {
                // Padding is applied before the background and clickable, so the highlight and the
                // tap area both sit 2dp inside the cell.
                week.forEach { day ->
                    Column(
                        modifier = Modifier
                            .weight(1f)
                            .padding(2.dp)
                            .background(
                                if (day.isSelected) HBColors.Primary else Color.Transparent,
                                RoundedCornerShape(HBTheme.radius.sm),
                            )
                            .clickable { onSelectDay(day.date) },
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.Center,
                    ) {
                        // Selection takes priority over month membership: a selected day from a
                        // neighbouring month still gets PrimaryForeground, while unselected days
                        // outside the month are muted.
                        Text(
                            text = day.dayNumber.toString(),
                            color = when {
                                day.isSelected -> HBColors.PrimaryForeground
                                day.isCurrentMonth -> HBColors.Foreground
                                else -> HBColors.MutedForeground
                            },
                        )
                        // Draws one dot per counted item in each category, always in the order
                        // consultations, medications, measurements. For example, consultationDots
                        // = 1 and measurementDots = 2 draw one Info dot and then two Success dots.
                        Row(horizontalArrangement = Arrangement.spacedBy(2.dp)) {
                            repeat(day.consultationDots) { Dot(HBColors.Info) }
                            repeat(day.medicationDots) { Dot(HBColors.Warning) }
                            repeat(day.measurementDots) { Dot(HBColors.Success) }
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun Dot(color: Color) {
    Box(Modifier.size(5.dp).background(color, CircleShape))
}

@Composable
internal fun MeasurementAgendaCard(item: CalendarAgendaItemUi, onClick: () -> Unit) {
    // Measurement items are the only agenda cards that accept a tap, and they always use the
    // Success accent.
    AgendaSurface(item, HBColors.Success, onClick)
}

@Composable
internal fun CalendarAgendaCard(item: CalendarAgendaItemUi) {
    // These cards get no click handler. Consultations use the Info accent, and every other type
    // falls back to Warning.
    AgendaSurface(item, if (item.type == CalendarAgendaType.Consultation) HBColors.Info else HBColors.Warning, null)
}

@Composable
private fun AgendaSurface(item: CalendarAgendaItemUi, accent: Color, onClick: (() -> Unit)?) {
    // clickable is added only when a handler is given, so read-only cards show no ripple and take
    // no taps.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier),
        shape = RoundedCornerShape(HBTheme.radius.xl),
        color = HBColors.Card,
        border = BorderStroke(1.dp, HBColors.Border),
    ) {
        Row(Modifier.padding(HBTheme.spacing.lg), horizontalArrangement = Arrangement.spacedBy(HBTheme.spacing.md)) {
            // A 4dp by 40dp bar at the leading edge shows the item's type through its colour.
            Box(Modifier.size(width = 4.dp, height = 40.dp).background(accent, RoundedCornerShape(2.dp)))
            Column {
                Text(item.timeLabel, color = HBColors.MutedForeground)
                Text(item.title, style = MaterialTheme.typography.titleMedium)
                // A blank subtitle is skipped instead of being drawn as an empty line, so cards
                // without one are shorter.
                if (item.subtitle.isNotBlank()) Text(item.subtitle, color = HBColors.MutedForeground)
            }
        }
    }
}

@Composable
internal fun CalendarSlotCard(slot: ConsultationSlotUi, onClick: () -> Unit) {
    // Selection swaps the background to Primary and the text to PrimaryForeground; the border
    // stays the same.
    Surface(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick),
        shape = RoundedCornerShape(HBTheme.radius.xl),
        color = if (slot.isSelected) HBColors.Primary else HBColors.Card,
        border = BorderStroke(1.dp, HBColors.Border),
    ) {
        Text(
            text = slot.label,
            color = if (slot.isSelected) HBColors.PrimaryForeground else HBColors.Foreground,
            modifier = Modifier.padding(HBTheme.spacing.lg),
        )
    }
}

/**
 * The three inline texts differ only in colour: Destructive for errors, Foreground for info and
 * MutedForeground for empty states.
 */
@Composable
internal fun InlineCalendarError(message: String) {
    Text(message, color = HBColors.Destructive, modifier = Modifier.padding(vertical = HBTheme.spacing.sm))
}

@Composable
internal fun InlineCalendarInfo(text: String) {
    Text(text, color = HBColors.Foreground, modifier = Modifier.padding(vertical = HBTheme.spacing.sm))
}

@Composable
internal fun InlineCalendarEmpty(text: String) {
    Text(text, color = HBColors.MutedForeground, modifier = Modifier.padding(vertical = HBTheme.spacing.sm))
}

@Composable
internal fun CalendarLoadingIndicator() {
    // A 24dp square spinner inside small padding, so it can sit inline among text rows.
    CircularProgressIndicator(modifier = Modifier.padding(HBTheme.spacing.sm).size(24.dp).aspectRatio(1f))
}
