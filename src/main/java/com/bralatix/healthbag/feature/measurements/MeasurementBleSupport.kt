/*
 * Picks the BLE device slot and the Russian UI texts for a measurement screen by checking blood
 * pressure, then ECG, then pulse oximetry; a null screen or any other metric yields null.
 */
package com.bralatix.healthbag.feature.measurements

import com.bralatix.healthbag.data.measurements.MeasurementScreenDto
import com.bralatix.healthbag.data.measurements.ble.PreferredBleSlot
import com.bralatix.healthbag.data.measurements.ble.isBloodPressureMetric
import com.bralatix.healthbag.data.measurements.ble.isEcgMetric
import com.bralatix.healthbag.data.measurements.ble.isPulseOximetryMetric

/**
 * The first matching check wins, so a screen that passes more than one predicate gets the earlier
 * config.
 */
fun resolveMeasurementBleUiConfig(screen: MeasurementScreenDto?): MeasurementBleUiConfig? = when {
    // Null means the screen has no BLE capture, and the view model then keeps preferredBleSlot and
    // preferredBleDevice null.
    screen == null -> null
    screen.isBloodPressureMetric() -> MeasurementBleUiConfig(
        slot = PreferredBleSlot.BLOOD_PRESSURE,
        deviceLabel = "Тонометр",
        cardTitle = "Подключенный тонометр",
        emptySelectionText = "Тонометр ещё не выбран. Сначала выбери устройство, затем запускай измерение.",
        chooseDevicePrompt = "Выбери тонометр",
        captureTitle = "Не двигайтесь!",
        captureSubtitle = "Измерение артериального давления",
    )
    // Unlike the other two configs, the ECG empty-selection text names one specific device model.
    screen.isEcgMetric() -> MeasurementBleUiConfig(
        slot = PreferredBleSlot.ECG,
        deviceLabel = "ЭКГ",
        cardTitle = "Подключенный ЭКГ-регистратор",
        emptySelectionText = "ЭКГ-устройство ещё не выбрано. Сначала выбери ER2-S, затем запускай измерение.",
        chooseDevicePrompt = "Выбери ЭКГ",
        captureTitle = "Не двигайтесь!",
        captureSubtitle = "Запись ЭКГ",
    )
    screen.isPulseOximetryMetric() -> MeasurementBleUiConfig(
        slot = PreferredBleSlot.PULSE_OXIMETER,
        deviceLabel = "Пульсоксиметр",
        cardTitle = "Подключенный пульсоксиметр",
        emptySelectionText = "Пульсоксиметр ещё не выбран. Сначала выбери устройство, затем запускай измерение.",
        chooseDevicePrompt = "Выбери пульсоксиметр",
        captureTitle = "Не двигайтесь!",
        captureSubtitle = "Измерение пульса и сатурации",
    )
    else -> null
}
