/*
 * Runs onboarding for a patient who is signed in but has not finished it. The devices step covers
 * skip, refresh, skip all and continue, and continuing posts completion to the backend. The paged
 * anamnesis form checks validation and back navigation. The BLE picker scans, saves and clears the
 * preferred blood-pressure device in PreferredBleDeviceStore. type() fills the first editable
 * field with the given label, then settles.
 */
package com.bralatix.healthbag

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.bralatix.healthbag.data.measurements.ble.PreferredBleDeviceStore
import com.bralatix.healthbag.data.measurements.ble.PreferredBleSlot
import com.bralatix.healthbag.stubs.ble.FakeBlePeer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1600dp")
class OnboardingTest : AppTest(signedIn = true, onboarded = false) {
    private fun type(label: String, text: String) {
        // Matches editable nodes whose text equals the label, so if fields share a label the
        // earliest one is filled.
        compose.onAllNodes(hasSetTextAction() and hasText(label)).onFirst().performTextInput(text)
        settle()
    }

    @Test
    fun devicesStepSkipsRefreshesAndContinues() {
        waitFor("Устройства пациента")
        waitFor("Тонометр BP2A")
        // Skipping marks one device as skipped. Refresh reloads the list, and the device shows
        // again.
        tap("Пропустить")
        waitFor("Пропущено")
        tap("Обновить")
        waitFor("Тонометр BP2A")
        tap("Пропустить все")
        // After skipping all, exactly two devices must show as skipped.
        waitOnMain { compose.onAllNodesWithText("Пропущено").fetchSemanticsNodes().size == 2 }
        tap("Продолжить")
        waitFor("Медицинский анамнез")
        // Continuing must post the onboarding completion to the backend.
        assertTrue("POST /api/v1/devices/my/complete-onboarding/" in backend.requests)
    }

    @Test
    fun anamnesisValidatesPagesOfThreeAndSubmitsIntoTheApp() {
        tap("Продолжить")
        waitFor("Шаг 1 из 3")
        // Next with nothing filled must be refused with the required-fields message, keeping the
        // form on step 1.
        tap("Далее")
        waitFor("Заполните обязательные поля на текущем шаге.")
        tap("Да")
        type("Число", "170")
        type("Ответ", "Одышка при нагрузке")
        tap("Далее")
        waitFor("Шаг 2 из 3")
        // Back returns to step 1 with its answers kept. Otherwise the next tap on Next would be
        // refused again.
        tap("Назад")
        waitFor("Вы курите?")
        tap("Далее")
        type("ГГГГ-ММ-ДД", "2026-10-20")
        tap("Средняя")
        tap("Далее")
        waitFor("Шаг 3 из 3")
        tap("Диабет")
        tap("Отправить")
        waitFor("Здравствуйте, Анна!")
    }

    @Test
    fun bleDevicePickerScansSavesAndClearsTheDeviceOfTheActiveSlot() {
        val context = ApplicationProvider.getApplicationContext<android.app.Application>()
        FakeBlePeer.enableBluetooth(context)
        val adapter = android.bluetooth.BluetoothAdapter.getDefaultAdapter()
        val cuff = adapter.getRemoteDevice("AA:BB:CC:00:00:41").also { shadowOf(it).setName("BP2A 0417") }
        shadowOf(adapter.bluetoothLeScanner).addScanResult(android.bluetooth.le.ScanResult(cuff, null, -55, 0))
        // One device comes only from the scan and another is already bonded, so the picker can
        // list the bonded one before any scan.
        shadowOf(adapter).setBondedDevices(setOf(adapter.getRemoteDevice("AA:BB:CC:00:00:42").also { shadowOf(it).setName("ER2-S 1") }))

        tap("Подключить")
        waitFor("Устройство не выбрано")
        waitFor("ER2-S 1")
        tap("Сканировать")
        waitOnMain(timeoutMs = 30_000) { shows("BP2A 0417") && !shows("Сканируем BLE-устройства...") }
        tap("BP2A 0417")
        tap("Сохранить")
        waitFor("Устройство сохранено.")
        val store = PreferredBleDeviceStore(context)
        // The stored address must be the scanned cuff's, not the bonded device's.
        assertEquals("AA:BB:CC:00:00:41", store.get(PreferredBleSlot.BLOOD_PRESSURE)?.address)
        tap("Очистить")
        waitFor("Выбранное устройство очищено.")
        assertNull(PreferredBleDeviceStore(context).get(PreferredBleSlot.BLOOD_PRESSURE))
    }
}
