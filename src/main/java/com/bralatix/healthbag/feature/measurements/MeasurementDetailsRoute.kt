/*
 * Compose entry point that passes the view model and the back and BLE-device navigation callbacks
 * straight to MeasurementDetailsScreen.
 */
package com.bralatix.healthbag.feature.measurements

import androidx.compose.runtime.Composable

@Composable
fun MeasurementDetailsRoute(
    viewModel: MeasurementDetailsViewModel,
    onBack: () -> Unit,
    onOpenBleDevices: () -> Unit,
) {
    MeasurementDetailsScreen(
        viewModel = viewModel,
        onBack = onBack,
        onOpenBleDevices = onOpenBleDevices,
    )
}
