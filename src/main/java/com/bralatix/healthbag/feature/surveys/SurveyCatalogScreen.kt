/*
 * Shows a scrollable list of survey entries under a top bar that calls onBack, followed by a fixed
 * teaser card. The entry list is built inside the composable, so it is recreated on each
 * recomposition. Each entry becomes a card with a title, a muted subtitle and a full-width button.
 * Tapping the button of an enabled entry passes that entry's code string to onOpenSurvey. No
 * remembered state is held here.
 */
package com.bralatix.healthbag.feature.surveys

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
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.bralatix.healthbag.core.ui.components.HBButton
import com.bralatix.healthbag.core.ui.components.HBButtonVariant
import com.bralatix.healthbag.core.ui.components.HBCard
import com.bralatix.healthbag.core.ui.theme.HBColors
import com.bralatix.healthbag.core.ui.theme.HBTheme
import com.bralatix.healthbag.feature.profile.components.ProfileSectionTopBar

@Composable
fun SurveyCatalogScreen(
    onBack: () -> Unit,
    onOpenSurvey: (String) -> Unit,
) {
    val s = HBTheme.spacing
    // Codes must be unique because they are used as the LazyColumn item keys below, and LazyColumn
    // throws on duplicate keys.
    val items = listOf(
        SurveyCatalogItem(
            code = "short_health",
            title = "Краткий СППР",
            subtitle = "Быстрая оценка самочувствия и факторов риска",
            enabled = true,
        ),
        SurveyCatalogItem(
            code = "extended_health",
            title = "Полный СППР",
            subtitle = "Подробная оценка симптомов, привычек и целей",
            enabled = true,
        ),
    )

    // The background is applied before safeDrawingPadding, so the colour fills the whole screen
    // while the list stays clear of system bars and cutouts.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(HBColors.Background)
            .safeDrawingPadding(),
    ) {
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(start = s.lg, top = s.lg, end = s.lg, bottom = s.xxxl),
            verticalArrangement = Arrangement.spacedBy(s.lg),
        ) {
            // The top bar is an ordinary list item, so it scrolls away with the cards rather than
            // staying pinned.
            item { ProfileSectionTopBar(title = "Опросы", onBack = onBack) }

            // Keying by code keeps each card's composition tied to its entry if the list order
            // changes.
            items(items, key = { it.code }) { item ->
                HBCard {
                    Text(item.title, style = MaterialTheme.typography.titleMedium)
                    Spacer(Modifier.size(s.xs))
                    Text(
                        item.subtitle,
                        style = MaterialTheme.typography.bodyMedium,
                        color = HBColors.MutedForeground,
                    )
                    Spacer(Modifier.size(s.lg))
                    // The click is guarded by enabled as well as by the button's enabled
                    // parameter, so onOpenSurvey receives only the codes of enabled entries.
                    HBButton(
                        text = if (item.enabled) "Открыть" else "Пока недоступно",
                        onClick = { if (item.enabled) onOpenSurvey(item.code) },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = item.enabled,
                        variant = if (item.enabled) HBButtonVariant.Primary else HBButtonVariant.Outline,
                    )
                }
            }

            // This static card has no button and no key, and it renders after all survey entries.
            item {
                HBCard {
                    Text("Скоро добавим", style = MaterialTheme.typography.titleMedium)
                    Spacer(Modifier.size(s.xs))
                    Text(
                        "Опросы на сон, питание, стресс и когнитивные функции",
                        style = MaterialTheme.typography.bodyMedium,
                        color = HBColors.MutedForeground,
                    )
                }
            }
        }
    }
}
