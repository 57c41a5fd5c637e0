package com.bralatix.healthbag.feature.measurements

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ArrowBackIosNew
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * None of these lambdas captures state, so one shared instance serves every call site and
 * recomposition instead of a new lambda each time.
 */
internal object ComposableSingletonsBleDevicePickerScreen {
    internal val lambda_707250555: @Composable () -> Unit = {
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

    internal val lambda_945604595: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Outlined.ArrowBackIosNew,
            contentDescription = "Назад",
            tint = Color.White,
        )
    }

    /**
     * The LazyItemScope receiver lets these lambdas be passed directly as lazy-list item content.
     */
    internal val lambda_1447571955: @Composable LazyItemScope.() -> Unit = {
        LoadingCard()
    }

    internal val lambda_1647904629: @Composable LazyItemScope.() -> Unit = {
        SectionHeader(
            title = "Найденные BLE-устройства",
        )
    }

    /**
     * This message covers an empty BLE scan; the next one covers having no system-paired devices.
     */
    internal val lambda_1823405426: @Composable LazyItemScope.() -> Unit = {
        EmptyCard(
            text = "BLE scan ничего не нашёл.",
        )
    }

    internal val lambda_1575366449: @Composable LazyItemScope.() -> Unit = {
        EmptyCard(
            text = "Системные сопряжённые устройства не найдены.",
        )
    }
}
