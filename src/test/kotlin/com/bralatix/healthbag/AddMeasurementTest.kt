/*
 * Drives the capture flows end to end: a fake BLE peer plays the device, AppTest's helpers tap
 * through the UI, and the backend's session list is counted before and after each save. measure()
 * is the shared path for the cuff tests. It enables Bluetooth, stores the cuff as the preferred
 * blood-pressure device, walks to the add screen and saves once the reading is shown. The cuff is
 * stopped after every test. The oximeter test owns its own peer and stops it in finally.
 */
package com.bralatix.healthbag

import androidx.test.core.app.ApplicationProvider
import com.bralatix.healthbag.data.measurements.ble.PreferredBleDevice
import com.bralatix.healthbag.data.measurements.ble.PreferredBleDeviceStore
import com.bralatix.healthbag.data.measurements.ble.PreferredBleSlot
import com.bralatix.healthbag.stubs.ble.Bp2aCuff
import com.bralatix.healthbag.stubs.ble.FakeBlePeer
import com.bralatix.healthbag.stubs.ble.PlxOximeter
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1600dp")
class AddMeasurementTest : AppTest() {
    private val context = ApplicationProvider.getApplicationContext<android.app.Application>()
    /**
     * The cuff reports 122 and 79, which the tests later look for on screen. Its address is what
     * measure() stores as the preferred device.
     */
    private val cuff by lazy { Bp2aCuff(context, "AA:BB:CC:00:00:51", 122, 79, 94, 66) }

    @After
    fun stopCuff() = cuff.stop()

    private fun measure() {
        FakeBlePeer.enableBluetooth(context)
        // Storing the preferred device first lets the add screen connect to the cuff without going
        // through the device picker.
        PreferredBleDeviceStore(context).save(PreferredBleSlot.BLOOD_PRESSURE, PreferredBleDevice(cuff.address, "BP2A 0417"))
        tapTab("Профиль")
        tap("Мои измерения")
        tap("Артериальное давление")
        tap("Добавить измерение")
        try {
            // The screen is ready either when it waits for a start tap or when the reading has
            // already arrived and the save button shows. A timeout is rethrown with the screen's
            // texts, so the failure shows where the flow stopped.
            waitOnMain(timeoutMs = 30_000) { shows("Начать измерение") || shows("Сохранить значение") }
        } catch (e: IllegalStateException) {
            throw AssertionError("screen: " + screenTexts(), e)
        }
        // The start button is tapped only when it is shown, because tapping a missing node would
        // fail the test.
        if (shows("Начать измерение")) tap("Начать измерение")
        waitOnMain(timeoutMs = 30_000) { shows("Сохранить значение") }
        // The save waits until the systolic value is on screen, so the saved session carries the
        // cuff's reading.
        waitFor("122 мм рт. ст.")
        tap("Сохранить значение")
    }

    @Test
    fun aCapturedMeasurementIsSavedAndShownInTheHistory() {
        // Counting from the current size, rather than asserting an absolute one, keeps the test
        // independent of the sessions the backend already holds.
        val before = backend.sessionsOf(1).size
        measure()
        waitFor("Измерение сохранено.")
        waitFor("122/79 мм рт. ст.")
        assertEquals(before + 1, backend.sessionsOf(1).size)
    }

    @Test
    fun aFailedPostIsQueuedAndSentOnTheNextLoad() {
        val before = backend.sessionsOf(1).size
        // With captures failing, the measurement must be kept locally. The confirmation text
        // differs and the backend's count stays unchanged.
        backend.failCaptures = true
        measure()
        waitFor("Измерение сохранено локально и будет отправлено при появлении сети.")
        assertEquals(before, backend.sessionsOf(1).size)
        backend.failCaptures = false
        // Switching the period reloads the screen, and that load sends the queued capture.
        // Afterwards the count is one higher and the reading shows in the history.
        tap("Неделя")
        waitFor("122/79 мм рт. ст.")
        assertEquals(before + 1, backend.sessionsOf(1).size)
    }

    @Test
    fun aPulseOximeterChosenInThePickerIsCapturedAfterTheUserStartsIt() {
        val oximeter = PlxOximeter(context, "AA:BB:CC:00:00:55", spo2 = 97, pulse = 66)
        try {
            FakeBlePeer.enableBluetooth(context)
            val adapter = android.bluetooth.BluetoothAdapter.getDefaultAdapter()
            // The oximeter is reached here only through a scan, so its device is fed to the shadow
            // scanner with a fixed signal strength.
            shadowOf(adapter.bluetoothLeScanner).addScanResult(android.bluetooth.le.ScanResult(oximeter.device, null, -50, 0))
            val before = backend.sessionsOf(3).size
            tapTab("Профиль")
            tap("Мои измерения")
            tap("Сатурация и пульс")
            tap("Выбери пульсоксиметр")
            tap("Сканировать")
            // The wait covers both the device appearing and the scan text going away, so the list
            // is stable when it is tapped.
            waitOnMain(timeoutMs = 30_000) { shows("Oximeter PO3") && !shows("Сканируем BLE-устройства...") }
            tap("Oximeter PO3")
            tap("Сохранить")
            waitFor("Устройство сохранено.")
            // Back leaves the picker and returns to the measurement screen, where the add button
            // is.
            compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
            tap("Добавить измерение")
            // The user reads the panel: the oximeter's first readings show beside the start button.
            waitFor("SpO₂: 97 %")
            tap("Начать измерение")
            // The oximeter measures for 30 s of wall time; the main looper's clock keeps pace with it.
            waitOnMain(timeoutMs = 90_000, sleepMs = 100) { shows("Сохранить значение") }
            waitFor("66 уд/мин")
            tap("Сохранить значение")
            waitFor("Измерение сохранено.")
            // drop(before) leaves only the sessions this test created, and single() fails if the
            // save made none or more than one. The stored values must be exactly the 97 and 66 the
            // peer was built with, keyed as the backend records them.
            val values = backend.sessionsOf(3).drop(before).single()["values"].toString()
            assertEquals("{\"30\":97.0,\"31\":66.0}", values)
        } finally {
            oximeter.stop()
        }
    }
}
