/*
 * Shows the alerts from AlertsViewModel's state as a spinner, an empty card or a scrolling list of
 * cards. The view model drives everything: uiState is collected as Compose state, so each new
 * value recomposes the screen. Tapping a card calls markRead with that card's id, and the screen
 * only changes when an updated state comes back. A header image sits behind a rounded panel that
 * holds the content, with scroll shadows layered over that panel.
 */
package com.bralatix.healthbag.feature.alerts

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.bralatix.healthbag.R
import com.bralatix.healthbag.core.ui.components.VerticalScrollShadows
import com.bralatix.healthbag.core.ui.theme.HBColors
import com.bralatix.healthbag.core.ui.theme.rememberHBAdaptiveMetrics
import com.bralatix.healthbag.feature.alerts.components.AlertInlineError
import com.bralatix.healthbag.feature.alerts.components.AlertNotificationCard
import com.bralatix.healthbag.feature.alerts.components.EmptyAlertsCard

@Composable
fun AlertsScreen(viewModel: AlertsViewModel) {
    // collectAsState starts from the flow's current value and recomposes whenever uiState emits a
    // new one.
    val state by viewModel.uiState.collectAsState()
    val adaptive = rememberHBAdaptiveMetrics()
    // This navigation-bar inset is added to the bottom padding of both the empty card and the
    // list, so the last content stays above the system bar.
    val navBottom = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(HBColors.Background)
            .imePadding(),
    ) {
        // Decorative header image with its height taken from the adaptive metrics; the null
        // content description leaves it out of accessibility.
        Image(
            painter = painterResource(R.drawable.main_bg),
            contentDescription = null,
            modifier = Modifier
                .fillMaxWidth()
                .align(Alignment.TopCenter)
                .size(width = 1.dp, height = adaptive.headerHeight),
            contentScale = ContentScale.Crop,
        )
        // The panel starts 118dp from the top and is drawn after the image, so it covers the image
        // from that point down. The clip gives it the theme's extra-large rounded corners.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(top = 118.dp)
                .clip(MaterialTheme.shapes.extraLarge)
                .background(HBColors.Background),
        ) {
            when {
                // The spinner shows only when loading with nothing to display; a refresh that runs
                // while items exist falls to the else branch and keeps the list visible.
                state.isLoading && state.items.isEmpty() -> {
                    Box(
                        modifier = Modifier.fillMaxSize(),
                        contentAlignment = Alignment.Center,
                    ) {
                        CircularProgressIndicator()
                    }
                }

                // The error message is rendered only in the list branch, so when there are no
                // items and loading has finished, the empty card shows and any errorMessage is not
                // displayed.
                state.items.isEmpty() && !state.isLoading -> {
                    EmptyAlertsCard(
                        modifier = Modifier
                            .fillMaxSize()
                            .padding(
                                start = adaptive.horizontalPadding,
                                top = 24.dp,
                                end = adaptive.horizontalPadding,
                                bottom = 24.dp + navBottom,
                            ),
                    )
                }

                else -> {
                    LazyColumn(
                        modifier = Modifier.fillMaxSize(),
                        contentPadding = PaddingValues(
                            start = adaptive.horizontalPadding,
                            top = 24.dp,
                            end = adaptive.horizontalPadding,
                            bottom = 24.dp + navBottom,
                        ),
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        // When an error is set, it becomes the first row, above the alerts.
                        state.errorMessage?.let { msg ->
                            item {
                                AlertInlineError(
                                    message = msg,
                                    modifier = Modifier.fillMaxWidth(),
                                )
                            }
                        }
                        // Rows are keyed by alert id, so they keep their identity when the list
                        // changes. LazyColumn requires these keys to be unique and throws at
                        // runtime on a duplicate id.
                        items(
                            count = state.items.size,
                            key = { i -> state.items[i].id },
                        ) { i ->
                            val item = state.items[i]
                            AlertNotificationCard(
                                item = item,
                                onClick = { viewModel.markRead(item.id) },
                            )
                        }
                    }
                }
            }

            // This is declared last in the panel Box, so it draws on top of whichever branch is
            // shown.
            VerticalScrollShadows(
                topColor = MaterialTheme.colorScheme.background,
                bottomColor = MaterialTheme.colorScheme.background,
            )
        }
    }
}
