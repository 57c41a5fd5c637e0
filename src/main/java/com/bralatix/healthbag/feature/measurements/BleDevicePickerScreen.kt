/*
 * Renders the Bluetooth device picker as one lazy list: a header, the saved device with its
 * actions, an optional scanning row, then the scanned and bonded device sections. All state comes
 * from BleDevicePickerViewModel. Tapping any card calls select with the device address, and Save,
 * Clear and Scan also call the view model. Scanning is gated by a runtime check, and the system
 * permission dialog is launched only when BlePermissionUtils reports a permission missing.
 */
package com.bralatix.healthbag.feature.measurements

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ArrowBackIosNew
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.bralatix.healthbag.core.bluetooth.BlePermissionUtils
import com.bralatix.healthbag.core.ui.components.HBButton
import com.bralatix.healthbag.core.ui.components.HBButtonVariant
import com.bralatix.healthbag.core.ui.theme.HBColors
import com.bralatix.healthbag.core.ui.theme.HBTheme

/**
 * Lists scanned and system-paired devices; the chosen one is saved for the picker's active slot.
 * Scanning asks for the Bluetooth permissions first.
 */
@Composable
internal fun BleDevicePickerScreen(
    viewModel: BleDevicePickerViewModel,
    onBack: () -> Unit,
) {
    val state by viewModel.uiState.collectAsState()
    val context = LocalContext.current
    // Registered during composition, as the activity result API requires, and kept across
    // recompositions.
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { granted ->
        if (granted.values.all { it }) {
            // Runs only if every requested permission was granted; a single denial starts nothing
            // and shows no message. After a grant it re-reads the bonded devices as well as
            // starting the scan, which the direct path in scan does not do.
            viewModel.refreshBondedDevices()
            viewModel.startScan()
        }
    }
    // With the permissions already held, scanning starts at once. Otherwise the launcher's result
    // callback starts it after the grant.
    val scan = {
        if (BlePermissionUtils.hasRequiredPermissions(context)) {
            viewModel.startScan()
        } else {
            permissionLauncher.launch(BlePermissionUtils.requiredPermissions())
        }
    }

    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .systemBarsPadding()
            .padding(HBTheme.spacing.lg),
        verticalArrangement = Arrangement.spacedBy(HBTheme.spacing.md),
    ) {
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = onBack) {
                    Icon(
                        imageVector = Icons.Outlined.ArrowBackIosNew,
                        contentDescription = "Назад",
                        tint = HBColors.Foreground,
                    )
                }
                Text("BLE-устройства", style = MaterialTheme.typography.titleLarge)
            }
        }
        item {
            Column(verticalArrangement = Arrangement.spacedBy(HBTheme.spacing.sm)) {
                // Shows the saved device's name and address, or a placeholder when none is stored.
                Text(
                    text = state.preferredDevice?.let { "Сохранено: ${it.name} (${it.address})" } ?: "Устройство не выбрано",
                    color = HBColors.Foreground,
                )
                Row(horizontalArrangement = Arrangement.spacedBy(HBTheme.spacing.sm)) {
                    // Disabled while scanning, so a second scan cannot start on top of the running
                    // one.
                    HBButton("Сканировать", { scan() }, enabled = !state.isScanning)
                    // Enabled only once selectedAddress is set, which the card taps below do
                    // through select.
                    HBButton("Сохранить", { viewModel.saveSelection() }, enabled = state.selectedAddress != null)
                    // Clear appears only when a saved device exists.
                    if (state.preferredDevice != null) {
                        HBButton("Очистить", viewModel::clearSelection, variant = HBButtonVariant.Outline)
                    }
                }
                // Info and error messages can both show at the same time, each in its own colour.
                state.infoMessage?.let { Text(it, color = HBColors.Success) }
                state.errorMessage?.let { Text(it, color = HBColors.Destructive) }
            }
        }
        // The scanning row sits above both sections and disappears when isScanning turns false.
        if (state.isScanning) {
            item {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 18.dp, vertical = 22.dp),
                    horizontalArrangement = Arrangement.spacedBy(
                        space = 14.dp
                    ),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // With no progress argument the indicator is indeterminate and keeps spinning.
                    CircularProgressIndicator()
                    Text(
                        text = "Сканируем BLE-устройства...",
                        color = Color(0xFF475569),
                        style = MaterialTheme.typography.bodyLarge,
                    )
                }
            }
        }
        item {
            SectionHeader(
                title = "Найденные BLE-устройства",
            )
        }
        // With no scanned devices, this card shows a spinner during a scan and the empty text
        // otherwise, so both the row above and this card spin while scanning.
        if (state.bleDevices.isEmpty()) {
            item {
                if (state.isScanning) LoadingCard() else EmptyCard(
                    text = "BLE scan ничего не нашёл.",
                )
            }
        }
        // Keys carry a ble- or bonded- prefix so a device listed in both sections gets distinct
        // keys in the one LazyColumn. Scanned cards add the category and signal strength; for
        // example, rssi = -60 reads "-60 dBm". A card is highlighted when its address equals
        // selectedAddress, so a device in both lists is highlighted in both.
        items(state.bleDevices, key = { "ble-" + it.address }) { device ->
            DeviceCard(device.name, "${device.address} · ${device.category} · ${device.rssi} dBm", device.address == state.selectedAddress) {
                viewModel.select(device.address)
            }
        }
        item { SectionHeader(title = "Сопряжённые устройства") }
        if (state.bondedDevices.isEmpty()) {
            item {
                EmptyCard(
                    text = "Системные сопряжённые устройства не найдены.",
                )
            }
        }
        // Bonded cards omit rssi and call the same select, so the selection can come from either
        // list.
        items(state.bondedDevices, key = { "bonded-" + it.address }) { device ->
            DeviceCard(device.name, "${device.address} · ${device.category}", device.address == state.selectedAddress) {
                viewModel.select(device.address)
            }
        }
    }
}

@Composable
private fun DeviceCard(name: String, details: String, selected: Boolean, onClick: () -> Unit) {
    // A selected card gets the Secondary fill and a 2dp Primary border instead of the 1dp Border.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick),
        shape = RoundedCornerShape(HBTheme.radius.xl),
        color = if (selected) HBColors.Secondary else HBColors.Card,
        border = BorderStroke(if (selected) 2.dp else 1.dp, if (selected) HBColors.Primary else HBColors.Border),
    ) {
        Column(Modifier.padding(HBTheme.spacing.lg)) {
            Text(name, style = MaterialTheme.typography.titleMedium)
            Text(details, color = HBColors.MutedForeground)
        }
    }
}

/**
 * A centred spinner that stands in for the scanned list while a scan has found nothing yet.
 */
@Composable
private fun LoadingCard() {
    Row(Modifier.fillMaxWidth().padding(HBTheme.spacing.lg), horizontalArrangement = Arrangement.Center) {
        CircularProgressIndicator()
    }
}

@Composable
private fun SectionHeader(title: String) {
    Text(title, style = MaterialTheme.typography.titleMedium, color = HBColors.Foreground)
}

@Composable
private fun EmptyCard(text: String) {
    Text(text, color = HBColors.MutedForeground, modifier = Modifier.padding(vertical = HBTheme.spacing.sm))
}
