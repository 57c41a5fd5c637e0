/*
 * Renders the dashboard's timeline cards for measurement, medication, alert, consultation and
 * recommendation events, each built from a DashboardEventUi plus a time label the caller has
 * already formatted. Every public card goes through DashboardBaseCard, which lays out time, title
 * and subtitle and places a caller-supplied right-hand slot either beside the text on wide screens
 * or below it on compact ones. What goes in that slot depends on the event's status or category.
 * Measurement cards pick colours per MeasurementStatus and switch to a two-row SYS/DIA badge when
 * the value parses as a slash-separated pair. Medication cards show take and postpone buttons, or
 * a read-only chip once the dose is settled. Data flows in only as parameters, and the only thing
 * that flows back out is the click callbacks.
 */
package com.bralatix.healthbag.feature.dashboard.components

import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.Group
import androidx.compose.material.icons.outlined.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.bralatix.healthbag.core.common.compactListText
import com.bralatix.healthbag.core.common.formatMeasurementDisplayValue
import com.bralatix.healthbag.core.ui.components.HBButton
import com.bralatix.healthbag.core.ui.components.HBButtonVariant
import com.bralatix.healthbag.core.ui.theme.HBColors
import com.bralatix.healthbag.core.ui.theme.rememberHBAdaptiveMetrics
import com.bralatix.healthbag.feature.dashboard.model.DashboardEventUi
import com.bralatix.healthbag.feature.dashboard.model.MeasurementStatus
import com.bralatix.healthbag.feature.dashboard.model.MedicationStatus
import com.bralatix.healthbag.feature.dashboard.model.RecommendationCategory

import java.util.Locale

/**
 * Passed as the length argument to compactListText for subtitles. The Text showing the result also
 * ellipsizes at two lines, so both limits shape what is visible.
 */
private const val TASK_SUBTITLE_PREVIEW_LENGTH = 84
/**
 * Title counterpart of the subtitle cap, passed to compactListText before the two-line Text
 * ellipsis applies.
 */
private const val TASK_TITLE_PREVIEW_LENGTH = 56

/**
 * Each when block maps one status to one of three colours: the accent bar, the badge fill and the
 * badge text. The card is clickable only when onClick is supplied, because DashboardBaseCard adds
 * the clickable modifier only for a non-null handler.
 */
@Composable
fun MeasurementCard(
    event: DashboardEventUi,
    timeLabel: String,
    onClick: (() -> Unit)? = null
) {
    // A missing status is treated as Normal, so an event without one is drawn as an ordinary value
    // reading in the neutral colours.
    val status = event.measurementStatus ?: MeasurementStatus.Normal

    val accent = when (status) {
        MeasurementStatus.Scheduled -> HBColors.Info
        MeasurementStatus.Postponed -> Color(0xFFFF7A00)
        MeasurementStatus.Missed -> HBColors.Destructive
        MeasurementStatus.Normal -> Color(0xFF2EAF45)
        MeasurementStatus.Warning -> Color(0xFFFF7A00)
        MeasurementStatus.Critical -> Color(0xFFEF2B2D)
    }

    // Critical uses the same colour value for its fill as for its accent, which makes the badge a
    // solid block. ValueBadge and PressureValueBadge detect this case by comparing the background
    // to exactly that colour literal, so changing it here without changing it there would leave
    // the accent bar invisible.
    val background = when (status) {
        MeasurementStatus.Scheduled -> Color(0xFFEFF6FF)
        MeasurementStatus.Postponed -> Color(0xFFFFF7ED)
        MeasurementStatus.Missed -> Color(0xFFFFF1F2)
        MeasurementStatus.Normal -> Color(0xFFF9FAFB)
        MeasurementStatus.Warning -> Color(0xFFF9FAFB)
        MeasurementStatus.Critical -> Color(0xFFEF2B2D)
    }

    // Critical switches the text to white so it stays readable on the solid fill. Every other
    // status keeps dark or theme text on a light fill.
    val textColor = when (status) {
        MeasurementStatus.Scheduled -> Color(0xFF0C4A6E)
        MeasurementStatus.Postponed -> Color(0xFF9A3412)
        MeasurementStatus.Missed -> HBColors.Destructive
        MeasurementStatus.Normal -> HBColors.Foreground
        MeasurementStatus.Warning -> HBColors.Foreground
        MeasurementStatus.Critical -> Color.White
    }

    // Parsed before the status branch, although only Normal, Warning and Critical read it. It
    // returns null unless the value splits on a slash into exactly two parts that each contain a
    // digit; for example, "120/80" gives systolic "120" and diastolic "80".
    val pressureParts = parsePressurePartsOrNull(
        title = event.title,
        unit = event.unit,
        rawValue = event.value
    )

    DashboardBaseCard(
        time = timeLabel,
        title = event.title,
        subtitle = event.subtitle,
        onClick = onClick
    ) {
        // Scheduled, Postponed and Missed show a fixed label instead of a reading, so event.value
        // is ignored for them even when present.
        when (status) {
            MeasurementStatus.Scheduled -> ValueBadge(
                accent = accent,
                mainText = "Измерить",
                background = background,
                textColor = textColor
            )

            MeasurementStatus.Postponed -> ValueBadge(
                accent = accent,
                mainText = "Отложено",
                background = background,
                textColor = textColor
            )

            MeasurementStatus.Missed -> ValueBadge(
                accent = accent,
                mainText = "Пропущено",
                background = background,
                textColor = textColor
            )

            else -> {
                // The pressure layout wins whenever parsing succeeded. Otherwise the value is
                // passed through formatMeasurementDisplayValue together with title, subtitle and
                // unit, and shown as a single line of text.
                if (pressureParts != null) {
                    PressureValueBadge(
                        accent = accent,
                        systolic = pressureParts.systolic,
                        diastolic = pressureParts.diastolic,
                        background = background,
                        textColor = textColor
                    )
                } else {
                    ValueBadge(
                        accent = accent,
                        mainText = formatMeasurementDisplayValue(
                            event.value,
                            event.title,
                            event.subtitle,
                            event.unit
                        ),
                        background = background,
                        textColor = textColor
                    )
                }
            }
        }
    }
}

/**
 * A null medicationStatus falls back to Pending, so a status-less event offers both action
 * buttons. No onClick is passed to the base card, which means only the buttons react to taps and
 * the card body does not.
 */
@Composable
fun MedicationCard(
    event: DashboardEventUi,
    timeLabel: String,
    onTakeClick: () -> Unit,
    onPostponeClick: () -> Unit
) {
    DashboardBaseCard(
        time = timeLabel,
        title = event.title,
        subtitle = event.subtitle
    ) {
        MedicationActionBlock(
            status = event.medicationStatus ?: MedicationStatus.Pending,
            onTakeClick = onTakeClick,
            onPostponeClick = onPostponeClick
        )
    }
}

/**
 * Shows no value badge, only a filled square with a warning icon. The icon's null
 * contentDescription makes it decorative, so accessibility services announce only the card's text.
 */
@Composable
fun AlertCard(
    event: DashboardEventUi,
    timeLabel: String
) {
    DashboardBaseCard(
        time = timeLabel,
        title = event.title,
        subtitle = event.subtitle,
        right = {
            Surface(
                shape = RoundedCornerShape(12.dp),
                color = Color(0xFFD32F2D),
                tonalElevation = 0.dp,
                shadowElevation = 0.dp
            ) {
                Icon(
                    imageVector = Icons.Outlined.Warning,
                    contentDescription = null,
                    tint = Color.White,
                    modifier = Modifier.padding(10.dp)
                )
            }
        }
    )
}

/**
 * Same layout as AlertCard, differing only in the icon and its fill colour. The icon is likewise
 * decorative.
 */
@Composable
fun ConsultationCard(
    event: DashboardEventUi,
    timeLabel: String
) {
    DashboardBaseCard(
        time = timeLabel,
        title = event.title,
        subtitle = event.subtitle,
        right = {
            Surface(
                shape = RoundedCornerShape(12.dp),
                color = Color(0xFF137EDE),
                tonalElevation = 0.dp,
                shadowElevation = 0.dp
            ) {
                Icon(
                    imageVector = Icons.Outlined.Group,
                    contentDescription = null,
                    tint = Color.White,
                    modifier = Modifier.padding(10.dp)
                )
            }
        }
    )
}

/**
 * The badge colours and label come entirely from recommendationBadgeMeta, so a null category still
 * renders, using the generic fallback badge.
 */
@Composable
fun RecommendationCard(
    event: DashboardEventUi,
    timeLabel: String
) {
    val meta = recommendationBadgeMeta(event.recommendationCategory)

    DashboardBaseCard(
        time = timeLabel,
        title = event.title,
        subtitle = event.subtitle
    ) {
        ValueBadge(
            accent = meta.accent,
            mainText = meta.label,
            background = meta.background,
            textColor = meta.textColor
        )
    }
}

/**
 * Shared frame for every card. The 20dp clip is placed before clickable in the modifier chain so
 * the press ripple stays inside the rounded outline. The same radius is repeated as the Surface
 * shape, so the two must stay in step. The choice between the compact and the wide layout comes
 * from rememberHBAdaptiveMetrics on each composition.
 */
@Composable
private fun DashboardBaseCard(
    time: String,
    title: String,
    subtitle: String,
    onClick: (() -> Unit)? = null,
    right: @Composable () -> Unit
) {
    val adaptive = rememberHBAdaptiveMetrics()

    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(20.dp))
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier),
        shape = RoundedCornerShape(20.dp),
        color = Color.White,
        tonalElevation = 0.dp,
        shadowElevation = 1.dp,
        border = BorderStroke(1.dp, Color(0xFFE8EDF3))
    ) {
        // On compact widths the text sits above the slot. The full-width Box with CenterEnd then
        // pushes the badge or buttons to the trailing edge instead of leaving them under the text
        // start.
        if (adaptive.isCompactWidth) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.Start
            ) {
                DashboardCardText(
                    time = time,
                    title = title,
                    subtitle = subtitle,
                )
                Box(
                    modifier = Modifier.fillMaxWidth(),
                    contentAlignment = Alignment.CenterEnd
                ) {
                    right()
                }
            }
        } else {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 18.dp, vertical = 20.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // weight(1f) gives the text whatever width is left after the 14dp spacer and the
                // slot have been measured. Long titles therefore wrap or ellipsize instead of
                // pushing the badge off the card.
                DashboardCardText(
                    time = time,
                    title = title,
                    subtitle = subtitle,
                    modifier = Modifier.weight(1f)
                )

                Spacer(modifier = Modifier.width(14.dp))
                right()
            }
        }
    }
}

@Composable
private fun DashboardCardText(
    time: String,
    title: String,
    subtitle: String,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // A blank time omits the row entirely rather than leaving an empty line at the top of the
        // card.
        if (time.isNotBlank()) {
            Text(
                text = time,
                color = HBColors.MutedForeground,
                style = MaterialTheme.typography.bodyMedium,
                maxLines = 1
            )
        }

        // The title is always emitted, even when blank, and only the subtitle and time rows are
        // conditional.
        Text(
            text = compactListText(title, TASK_TITLE_PREVIEW_LENGTH),
            color = HBColors.Foreground,
            style = MaterialTheme.typography.titleLarge,
            overflow = TextOverflow.Ellipsis,
            maxLines = 2
        )

        // Blank subtitles are skipped the same way as a blank time, so a card can shrink to the
        // title alone.
        if (subtitle.isNotBlank()) {
            Text(
                text = compactListText(subtitle, TASK_SUBTITLE_PREVIEW_LENGTH),
                color = HBColors.MutedForeground,
                style = MaterialTheme.typography.bodyLarge,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2
            )
        }
    }
}

/**
 * Single-text badge used for status words, formatted values and recommendation labels. The
 * bordered frame and 14 by 12dp padding match PressureValueBadge so the two kinds of badge line up
 * when cards are stacked.
 */
@Composable
private fun ValueBadge(
    accent: Color,
    mainText: String,
    background: Color,
    textColor: Color
) {
    Surface(
        shape = RoundedCornerShape(16.dp),
        color = background,
        tonalElevation = 0.dp,
        shadowElevation = 0.dp,
        border = BorderStroke(1.dp, Color(0xFFDDE5EE))
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // On the critical (red) background the accent bar is drawn white to stay visible.
            Box(
                modifier = Modifier
                    .width(4.dp)
                    .height(38.dp)
                    .clip(RoundedCornerShape(100.dp))
                    .background(if (background == Color(0xFFEF2B2D)) Color.White else accent)
            )

            // Fixed gap between the accent bar and the text. It matches the gap in
            // PressureValueBadge.
            Spacer(modifier = Modifier.width(12.dp))

            Text(
                text = mainText,
                color = textColor,
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.titleLarge,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2
            )
        }
    }
}

/**
 * Same frame as ValueBadge, but the accent bar is 54dp tall instead of 38dp so it spans both
 * pressure rows. The strings are shown exactly as parsed, with no unit appended.
 */
@Composable
private fun PressureValueBadge(
    accent: Color,
    systolic: String,
    diastolic: String,
    background: Color,
    textColor: Color
) {
    Surface(
        shape = RoundedCornerShape(16.dp),
        color = background,
        tonalElevation = 0.dp,
        shadowElevation = 0.dp,
        border = BorderStroke(1.dp, Color(0xFFDDE5EE))
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Box(
                modifier = Modifier
                    .width(4.dp)
                    .height(54.dp)
                    .clip(RoundedCornerShape(100.dp))
                    .background(if (background == Color(0xFFEF2B2D)) Color.White else accent)
            )

            Spacer(modifier = Modifier.width(12.dp))

            // The 6dp spacing between the SYS and DIA rows is part of what the 54dp bar height is
            // sized against.
            Column(
                verticalArrangement = Arrangement.spacedBy(6.dp),
                horizontalAlignment = Alignment.Start
            ) {
                PressureRow(
                    label = "SYS",
                    value = systolic,
                    textColor = textColor
                )
                PressureRow(
                    label = "DIA",
                    value = diastolic,
                    textColor = textColor
                )
            }
        }
    }
}

/**
 * The label is drawn at 72% of the text colour's alpha so the number reads first. On the Critical
 * badge that gives a translucent white label over the solid fill.
 */
@Composable
private fun PressureRow(
    label: String,
    value: String,
    textColor: Color
) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = label,
            color = textColor.copy(alpha = 0.72f),
            fontWeight = FontWeight.Medium,
            style = MaterialTheme.typography.labelMedium
        )
        Text(
            text = value,
            color = textColor,
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.titleLarge
        )
    }
}

/**
 * Pending and Postponed share the interactive layout, and Postponed only adds a small marker above
 * the buttons. Taken, Missed and Cancelled render chips that ignore both callbacks, so those
 * callbacks can fire only in the first two states.
 */
@Composable
private fun MedicationActionBlock(
    status: MedicationStatus,
    onTakeClick: () -> Unit,
    onPostponeClick: () -> Unit
) {
    when (status) {
        MedicationStatus.Pending,
        MedicationStatus.Postponed -> {
            Column(
                horizontalAlignment = Alignment.End,
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // The marker appears only for Postponed. The buttons below are the same in both
                // states, so a postponed dose can be postponed again.
                if (status == MedicationStatus.Postponed) {
                    Surface(
                        shape = RoundedCornerShape(12.dp),
                        color = Color(0xFFFFF7ED),
                        tonalElevation = 0.dp
                    ) {
                        Text(
                            text = "Отложено",
                            color = Color(0xFF7584D0),
                            style = MaterialTheme.typography.labelMedium,
                            fontWeight = FontWeight.SemiBold,
                            modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp)
                        )
                    }
                }

                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Postpone comes first and Take second, which puts the primary action at the
                    // trailing edge of the row.
                    HBButton(
                        text = "Отложить",
                        onClick = onPostponeClick,
                        variant = HBButtonVariant.Outline
                    )
                    HBButton(
                        text = "Принять",
                        onClick = onTakeClick,
                        variant = HBButtonVariant.Primary
                    )
                }
            }
        }

        // A settled dose shows a check icon and label with no buttons. The same tint is used for
        // both icon and text.
        MedicationStatus.Taken -> {
            Surface(
                shape = RoundedCornerShape(14.dp),
                color = Color(0xFFEFF3FF),
                tonalElevation = 0.dp
            ) {
                Row(
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 10.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(
                        imageVector = Icons.Outlined.CheckCircle,
                        contentDescription = null,
                        tint = Color(0xFF00A6EB)
                    )
                    Spacer(modifier = Modifier.width(8.dp))
                    Text(
                        text = "Принято",
                        color = Color(0xFF00A6EB),
                        fontWeight = FontWeight.SemiBold,
                        style = MaterialTheme.typography.titleMedium
                    )
                }
            }
        }

        // Uses HBColors.Destructive for both the icon and the text, so it follows the theme,
        // unlike the fixed colours in the other chips.
        MedicationStatus.Missed -> {
            Surface(
                shape = RoundedCornerShape(14.dp),
                color = Color(0xFFF3F4F6),
                tonalElevation = 0.dp
            ) {
                Row(
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 10.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(
                        imageVector = Icons.Outlined.Warning,
                        contentDescription = null,
                        tint = HBColors.Destructive
                    )
                    Spacer(modifier = Modifier.width(8.dp))
                    Text(
                        text = "Пропущено",
                        color = HBColors.Destructive,
                        fontWeight = FontWeight.SemiBold,
                        style = MaterialTheme.typography.titleMedium
                    )
                }
            }
        }

        // Cancelled shows text only, with no icon, inside the same chip shape and padding as Taken
        // and Missed.
        MedicationStatus.Cancelled -> {
            Surface(
                shape = RoundedCornerShape(14.dp),
                color = Color(0xFFFAFAFA),
                tonalElevation = 0.dp
            ) {
                Row(
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 10.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = "Отменено",
                        color = Color(0xFFD200EE),
                        fontWeight = FontWeight.SemiBold,
                        style = MaterialTheme.typography.titleMedium
                    )
                }
            }
        }
    }
}

/* ---------- helpers ---------- */

private data class BadgeMeta(
    val accent: Color,
    val background: Color,
    val textColor: Color,
    val label: String,
)

/**
 * Holds the trimmed strings, not numbers. Each part is guaranteed only to contain at least one
 * digit, so a part such as "120mm" is kept whole.
 */
private data class PressureParts(
    val systolic: String,
    val diastolic: String,
)

/**
 * The when is used as an expression with no else branch, so any new RecommendationCategory value
 * fails to compile until it is mapped here. Lifestyle, Other and null share the generic fallback.
 */
private fun recommendationBadgeMeta(category: RecommendationCategory?): BadgeMeta {
    return when (category) {
        RecommendationCategory.Medication -> BadgeMeta(
            accent = Color(0xFF8B5CF6),
            background = Color(0xFFF5F3FF),
            textColor = Color(0xFF5B21B6),
            label = "Лекарство"
        )

        RecommendationCategory.Measurement -> BadgeMeta(
            accent = Color(0xFF6366F1),
            background = Color(0xFFEEF2FF),
            textColor = Color(0xFF3730A3),
            label = "Измерение"
        )

        RecommendationCategory.Visit -> BadgeMeta(
            accent = Color(0xFF0EA5E9),
            background = Color(0xFFEFF6FF),
            textColor = Color(0xFF0C4A6E),
            label = "Визит"
        )

        RecommendationCategory.Exercise -> BadgeMeta(
            accent = Color(0xFFF59E0B),
            background = Color(0xFFFFFBEB),
            textColor = Color(0xFF92400E),
            label = "Активность"
        )

        RecommendationCategory.Nutrition -> BadgeMeta(
            accent = Color(0xFF10B981),
            background = Color(0xFFECFDF5),
            textColor = Color(0xFF065F46),
            label = "Питание"
        )

        RecommendationCategory.Lifestyle,
        RecommendationCategory.Other,
        null -> BadgeMeta(
            accent = Color(0xFF059669),
            background = Color(0xFFECFDF5),
            textColor = Color(0xFF065F46),
            label = "Рекомендация"
        )
    }
}

/**
 * Returns null for any value that is not exactly two digit-bearing, slash-separated parts, which
 * makes MeasurementCard fall back to the single-text badge.
 */
private fun parsePressurePartsOrNull(
    title: String,
    unit: String?,
    rawValue: String?
): PressureParts? {
    // looksLikePressure returns true for any value that contains a slash. A value without a slash
    // can pass on a keyword match, but it then splits into one part and is rejected below. For
    // example, a title with a pressure keyword and the value "120" still returns null.
    if (rawValue.isNullOrBlank() || !looksLikePressure(title = title, unit = unit, rawValue = rawValue)) {
        return null
    }

    // Trimming and dropping blanks means "120 / 80" yields two parts. "120/" yields one and
    // "120/80/70" yields three, and both of those are rejected by the size check.
    val parts = rawValue.split("/").map { it.trim() }.filter { it.isNotBlank() }
    if (parts.size != 2) return null

    val systolic = parts[0]
    val diastolic = parts[1]

    // Both parts must contain at least one digit. "abc/def" is rejected, while "120/80a" is
    // accepted unchanged.
    if (!systolic.any { it.isDigit() } || !diastolic.any { it.isDigit() }) return null

    return PressureParts(
        systolic = systolic,
        diastolic = diastolic
    )
}

/**
 * Joins title, unit (empty when null) and value into one string and lowercases it with the
 * device's default locale. It then looks for Russian or English pressure fragments or the mmHg
 * unit, or accepts the value outright if it contains a slash.
 */
private fun looksLikePressure(
    title: String,
    unit: String?,
    rawValue: String
): Boolean {
    val normalized = "$title ${unit ?: ""} $rawValue".lowercase(Locale.getDefault())

    return normalized.contains("давл") ||
        normalized.contains("pressure") ||
        normalized.contains("mmhg") ||
        normalized.contains("мм рт") ||
        rawValue.contains("/")
}
