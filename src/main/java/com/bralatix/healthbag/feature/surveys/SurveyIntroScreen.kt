/*
 * Shows the start screen of a survey, with the title and subtitle picked from the entryPoint key.
 * The content is a padded, scrolling list: a top bar, a card holding the texts and two full-width
 * buttons, and a trailing spacer. The screen keeps no state of its own and leaves all navigation
 * to the caller. The start button calls onStartSurvey, while both the top bar's back action and
 * the outline close button call onBack.
 */
package com.bralatix.healthbag.feature.surveys

import androidx.compose.foundation.background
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
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.bralatix.healthbag.core.ui.components.HBButton
import com.bralatix.healthbag.core.ui.components.HBButtonVariant
import com.bralatix.healthbag.core.ui.components.HBCard
import com.bralatix.healthbag.core.ui.theme.HBColors
import com.bralatix.healthbag.core.ui.theme.HBTheme
import com.bralatix.healthbag.feature.profile.components.ProfileSectionTopBar

@Composable
fun SurveyIntroScreen(
    entryPoint: String,
    onBack: () -> Unit,
    onStartSurvey: () -> Unit
) {
    val spacing = HBTheme.spacing
    // Only "morning_sleep" and "extended_health" have their own wording. Any other key, including
    // an empty or unknown one, takes the else branch and gets the short-survey text.
    val title = when (entryPoint) {
        "morning_sleep" -> "Доброе утро! Как вам спалось?"
        "extended_health" -> "Полный СППР"
        else -> "Краткий СППР"
    }
    // This matches the same keys as title. A key added to only one of the two when expressions
    // would pair a specific title with the default subtitle.
    val subtitle = when (entryPoint) {
        "morning_sleep" -> "Короткий утренний опрос о самочувствии после сна."
        "extended_health" -> "Подробная оценка симптомов, образа жизни и целей по здоровью. Ответы можно сохранять по шагам."
        else -> "Быстрая оценка текущего самочувствия и факторов риска."
    }

    // The background is applied before safeDrawingPadding, so the colour still fills behind system
    // bars and cutouts while the content is inset from them.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(HBColors.Background)
            .safeDrawingPadding(),
        contentAlignment = Alignment.TopStart
    ) {
        // spacedBy puts spacing.lg between items. The larger xxxl bottom padding leaves extra room
        // below the last item once the list is scrolled to its end.
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(
                start = spacing.lg,
                top = spacing.lg,
                end = spacing.lg,
                bottom = spacing.xxxl
            ),
            verticalArrangement = Arrangement.spacedBy(spacing.lg)
        ) {
            item {
                ProfileSectionTopBar(
                    title = "Опрос",
                    onBack = onBack
                )
            }

            item {
                HBCard(modifier = Modifier.fillMaxWidth()) {
                    Text(
                        text = title,
                        style = MaterialTheme.typography.titleLarge
                    )
                    // There is a medium gap between title and subtitle, and the larger lg gap
                    // below separates the texts from the buttons.
                    Spacer(Modifier.size(size = spacing.md))
                    Text(
                        text = subtitle,
                        style = MaterialTheme.typography.bodyMedium,
                        color = HBColors.MutedForeground
                    )
                    Spacer(Modifier.size(size = spacing.lg))
                    Column(
                        modifier = Modifier.fillMaxWidth(),
                        verticalArrangement = Arrangement.spacedBy(spacing.sm),
                        horizontalAlignment = Alignment.Start
                    ) {
                        HBButton(
                            text = "Начать",
                            onClick = onStartSurvey,
                            modifier = Modifier.fillMaxWidth()
                        )
                        HBButton(
                            text = "Закрыть",
                            onClick = onBack,
                            variant = HBButtonVariant.Outline,
                            modifier = Modifier.fillMaxWidth()
                        )
                    }
                }
            }

            // This adds blank space after the card on top of the lg item gap and the xxxl bottom
            // padding. It reads HBTheme.spacing directly, which is the same source as the local
            // spacing value.
            item {
                Spacer(Modifier.size(size = HBTheme.spacing.lg))
            }
        }
    }
}
