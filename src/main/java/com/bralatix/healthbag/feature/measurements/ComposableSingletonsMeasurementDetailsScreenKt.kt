package com.bralatix.healthbag.feature.measurements

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Each composable lambda is stored once in this object, so every caller that uses one gets the
 * same instance on every composition.
 */
object `ComposableSingletons$MeasurementDetailsScreenKt` {

    /**
     * White tint assumes a dark background behind the icon. The content description is read out by
     * accessibility services.
     */
    internal val `lambda$1533816182`: @Composable () -> Unit = {
        Icon(imageVector = Icons.Outlined.ArrowBackIosNew, contentDescription = "Назад", tint = Color.White)
    }

    /**
     * Section headers for a lazy list, each used as the content of a single item.
     */
    internal val `lambda$1614434432`: @Composable LazyItemScope.() -> Unit = {
        SectionTitle("Новое измерение")
    }

    internal val `lambda$_776951928`: @Composable LazyItemScope.() -> Unit = {
        SectionTitle("Последнее измерение")
    }

    internal val `lambda$_1569673198`: @Composable LazyItemScope.() -> Unit = {
        SectionTitle("Измерения")
    }

    /**
     * Same content as the other back icon, held as a separate instance.
     */
    internal val `lambda$_133754131`: @Composable () -> Unit = {
        Icon(imageVector = Icons.Outlined.ArrowBackIosNew, contentDescription = "Назад", tint = Color.White)
    }

    internal val `lambda$_1164795002`: @Composable () -> Unit = {
        Column(
            modifier = Modifier
                .padding(horizontal = 20.dp, vertical = 26.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(space = 16.dp),
        ) {
            // With no progress value this indicator spins indefinitely, because no cuff pressure
            // reading has arrived yet.
            CircularProgressIndicator(
                modifier = Modifier.size(size = 64.dp),
                color = Color(0xFF2952CC),
                strokeWidth = 6.dp,
            )
            Text(
                text = "Ждём начало измерения",
                color = Color(0xFF111827),
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.SemiBold,
            )
            Text(
                text = "Прогресс начнётся после первого показания давления от манжеты",
                color = Color(0xFF64748B),
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }

    internal val `lambda$701023163`: @Composable () -> Unit = {
        Row(
            modifier = Modifier
                .padding(horizontal = 14.dp, vertical = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(space = 12.dp),
        ) {
            // Sized at 20dp with a 2dp stroke so it sits inline beside one line of text. No color
            // is given, so it uses the theme default.
            CircularProgressIndicator(
                modifier = Modifier.size(size = 20.dp),
                strokeWidth = 2.dp,
            )
            Text(
                text = "Ожидаем первые данные устройства",
                color = Color(0xFF475569),
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }

    /**
     * Shown when there are too few points to draw the chart.
     */
    internal val `lambda$1947303629`: @Composable () -> Unit = {
        Box(modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 28.dp), contentAlignment = Alignment.Center) {
            Text(
                text = "Недостаточно данных для графика",
                color = Color(0xFF64748B),
                style = MaterialTheme.typography.bodyLarge,
            )
        }
    }

    /**
     * Shown when the data contains no numeric values to plot.
     */
    internal val `lambda$1264452621`: @Composable () -> Unit = {
        Box(modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 28.dp), contentAlignment = Alignment.Center) {
            Text(
                text = "Нет числовых данных для построения графика",
                color = Color(0xFF64748B),
                style = MaterialTheme.typography.bodyLarge,
            )
        }
    }
}
