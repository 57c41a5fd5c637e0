/*
 * Screen entry point that hands the given view model straight to AlertsScreen.
 */
package com.bralatix.healthbag.feature.alerts

import androidx.compose.runtime.Composable

@Composable
fun AlertsRoute(viewModel: AlertsViewModel) {
    AlertsScreen(viewModel = viewModel)
}
