/*
 * Renders a patient's profile summary inside an HBCard: a header with the name and an age line
 * beside a round person icon, then three label/value rows for rehab period, curator and main
 * diagnosis. ProfileSummaryCard takes both the profile and the optional current rehab case from
 * one PatientProfileHomeDto and passes plain strings down to ProfileFactRow, which lays out one
 * pair and an optional divider. buildRehabPeriodCompact turns the case's start and planned end
 * into one compact string, and the curator and diagnosis values go through orDash, so the card
 * still renders when no case exists.
 */
package com.bralatix.healthbag.feature.profile.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.PersonOutline
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.bralatix.healthbag.core.common.toUiDateOrDash
import com.bralatix.healthbag.core.ui.components.HBCard
import com.bralatix.healthbag.core.ui.theme.HBColors
import com.bralatix.healthbag.data.profile.PatientProfileHomeDto
import com.bralatix.healthbag.data.profile.RehabCaseDto
import com.bralatix.healthbag.feature.profile.model.buildAgeLine
import com.bralatix.healthbag.feature.profile.model.orDash

private val ProfileNameColor   = Color(0xFF2F52C2)
private val ProfileValueColor  = Color(0xFF3B475C)
private val ProfileLabelColor  = Color(0xFF67758F)
@Composable
fun ProfileSummaryCard(data: PatientProfileHomeDto) {
    val profile     = data.profile
    // May be null; each use below reaches it through a safe call or a null check, so a patient
    // without a current case still gets all three rows.
    val currentCase = data.currentRehabCase

    HBCard(modifier = Modifier.fillMaxWidth()) {
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // weight(1f) gives this column all the width left after the fixed 50dp icon box
                // and the 12dp gap, so the icon is never squeezed.
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(4.dp)
                ) {
                    // A null or blank name shows the fixed placeholder instead of an empty header;
                    // two lines with an ellipsis cap how tall a long name can make the row.
                    Text(
                            text = profile.fullName?.takeIf { it.isNotBlank() } ?: "Пациент",
                        color = ProfileNameColor,
                        style = MaterialTheme.typography.titleMedium,
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis
                    )
                    Text(
                        text = buildAgeLine(profile.dateOfBirth),
                        color = ProfileValueColor,
                        style = MaterialTheme.typography.bodyLarge
                    )
                }

                Box(
                    modifier = Modifier
                        .size(50.dp)
                        .background(Color(0xFFF2F4F8), CircleShape),
                    contentAlignment = Alignment.Center
                ) {
                    // A null contentDescription marks the icon as decorative, so accessibility
                    // services skip it.
                    Icon(
                        imageVector = Icons.Outlined.PersonOutline,
                        contentDescription = null,
                        tint = Color(0xFF1F2937),
                        modifier = Modifier.size(24.dp)
                    )
                }
            }

            ProfileFactRow(
                label = "Период реабилитации",
                value = buildRehabPeriodCompact(currentCase)
            )
            ProfileFactRow(
                label = "Куратор",
                value = currentCase?.careTeam?.curator?.fullName.orDash()
            )
            // Turning the divider off here leaves no line under the last row, where the card's own
            // edge ends the content.
            ProfileFactRow(
                label = "Основной диагноз",
                value = currentCase?.title.orDash(),
                drawDivider = false
            )
        }
    }
}

@Composable
private fun ProfileFactRow(
    label: String,
    value: String,
    drawDivider: Boolean = true
) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // The 0.52 and 0.48 weights split the width left after the 12dp gap, giving the label
            // slightly more room; neither text limits its lines, so long values wrap.
            Text(
                text = label,
                color = ProfileLabelColor,
                style = MaterialTheme.typography.bodyLarge,
                modifier = Modifier.weight(0.52f)
            )

            Text(
                text = value,
                color = ProfileValueColor,
                style = MaterialTheme.typography.bodyLarge,
                modifier = Modifier.weight(0.48f)
            )
        }

        // The divider sits inside the same spaced column, so it lands 10dp below the label/value
        // row.
        if (drawDivider) {
            HorizontalDivider(color = HBColors.Border)
        }
    }
}

/**
 * A null case returns the dash alone; otherwise each date goes through toUiDateOrDash
 * independently, so start text A and end text B give "A-B*".
 */
private fun buildRehabPeriodCompact(rehabCase: RehabCaseDto?): String {
    if (rehabCase == null) return "—"
    val from = rehabCase.startedAt.toUiDateOrDash()
    val to = rehabCase.plannedEndDate.toUiDateOrDash()
    return "$from-$to*"
}
