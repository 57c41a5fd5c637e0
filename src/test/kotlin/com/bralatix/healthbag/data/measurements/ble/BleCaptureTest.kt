/*
 * Tests Bluetooth LE measurement capture under Robolectric, using fake peers that stand in for
 * blood pressure cuffs, an ECG recorder and a pulse oximeter. Most tests save a fake peer as the
 * preferred device for a slot and then run prepare and capture through the container's
 * `measurementCaptureGateway`. The two scan tests skip the stored device: they queue scan results
 * on the shadow scanner and call a driver directly. Each draft is checked by looking up numeric
 * values by metric id. `setUp` enables Bluetooth before building `AppContainer`, and every capture
 * helper stops its peers in `finally`.
 */
package com.bralatix.healthbag.data.measurements.ble

import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import androidx.test.core.app.ApplicationProvider
import com.bralatix.healthbag.core.app.AppContainer
import com.bralatix.healthbag.data.measurements.CapturedMeasurementDraft
import com.bralatix.healthbag.data.measurements.MeasurementMetricMetaDto
import com.bralatix.healthbag.data.measurements.MeasurementScreenDto
import com.bralatix.healthbag.data.measurements.MeasurementSecondaryMetricDto
import com.bralatix.healthbag.stubs.ble.Bp2aCuff
import com.bralatix.healthbag.stubs.ble.BlsCuff
import com.bralatix.healthbag.stubs.ble.Er2Ecg
import com.bralatix.healthbag.stubs.ble.FakeBlePeer
import com.bralatix.healthbag.stubs.ble.PlxOximeter
import java.time.OffsetDateTime
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The Robolectric runner supplies the Application context and the shadow Bluetooth adapter and
 * scanner that the tests change through `shadowOf`.
 */
@RunWith(RobolectricTestRunner::class)
class BleCaptureTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Built fresh in `setUp` for every test, after Bluetooth has been enabled.
     */
    private lateinit var app: AppContainer

    /**
     * Metric ids are unique across the three screens, and the assertions look values up by them:
     * blood pressure uses 10 systolic, 11 diastolic and 12 pulse; ECG uses 20 and 21; oximetry
     * uses 30 and 31.
     */
    private val bloodPressure = screen(1, "blood_pressure", 10, "systolic", MeasurementSecondaryMetricDto(11, "diastolic", "Диастолическое"), MeasurementSecondaryMetricDto(12, "pulse", "Пульс"))
    private val ecg = screen(2, "ecg", 20, "ecg_average_heart_rate", MeasurementSecondaryMetricDto(21, "ecg_duration", "Длительность"))
    private val oximetry = screen(3, "spo2", 30, "spo2", MeasurementSecondaryMetricDto(31, "pulse_rate", "Пульс"))

    @Before
    fun setUp() {
        FakeBlePeer.enableBluetooth(context)
        app = AppContainer(context)
    }

    /**
     * `code` is passed twice and `primaryCode` twice, followed by an empty string and the
     * secondary list; scale is always "day" and the anchor is the current time.
     */
    private fun screen(groupId: Int, code: String, primaryId: Int, primaryCode: String, vararg secondary: MeasurementSecondaryMetricDto) = MeasurementScreenDto(
        metric = MeasurementMetricMetaDto(groupId, code, code, primaryId, primaryCode, primaryCode, "", secondary.toList()),
        scale = "day",
        anchor = OffsetDateTime.now().toString(),
    )

    /**
     * `mapCatching` turns a thrown capture failure into a failed `Result` instead of an exception,
     * so the failure tests can read `exceptionOrNull()`. If `prepare` itself fails, its failure is
     * returned unchanged.
     */
    private fun capture(screen: MeasurementScreenDto, slot: PreferredBleSlot, peer: FakeBlePeer, name: String): Result<CapturedMeasurementDraft> = runBlocking {
        app.preferredBleDeviceStore.save(slot, PreferredBleDevice(peer.address, name))
        try {
            app.measurementCaptureGateway.prepare(screen.metric.groupId, screen.metric.primaryMetricId, screen)
                .mapCatching { session -> session.capture().getOrThrow().also { session.close() } }
        } finally {
            // Runs whether the capture succeeds or fails, so a peer never outlives its test.
            peer.stop()
        }
    }

    /** The scan reports [scanned]; [driver], with no stored device, prepares and captures. */
    private fun scanAndCapture(driver: MeasurementBleDriver, screen: MeasurementScreenDto, scanned: List<ScanResult>, vararg peers: FakeBlePeer): CapturedMeasurementDraft = runBlocking {
        // The results are queued before `prepare`, so they are already there when the driver
        // starts scanning.
        scanned.forEach(shadowOf(BluetoothAdapter.getDefaultAdapter().bluetoothLeScanner)::addScanResult)
        try {
            // Unlike `capture`, `getOrThrow` here lets any failure throw straight out of the test.
            val session = driver.prepare(context, screen.metric.groupId, screen.metric.primaryMetricId, screen) {}.getOrThrow()
            session.capture().getOrThrow().also { session.close() }
        } finally {
            peers.forEach { it.stop() }
        }
    }

    /** The SFLOAT reserved code a device sends for a value it does not have. */
    private val NO_VALUE = 0x07FF

    /**
     * `first` throws if the metric is missing, so the tests that expect an absent value check
     * `values.none` instead.
     */
    private fun CapturedMeasurementDraft.value(metric: Int) = values.first { it.metric == metric }.numericValue

    @Test
    fun bp2aCuffGivesItsResult() {
        // Of the four numbers given to the cuff, the test expects the first, second and fourth as
        // systolic, diastolic and pulse; the third, 93, is never checked.
        val draft = capture(bloodPressure, PreferredBleSlot.BLOOD_PRESSURE, Bp2aCuff(context, "AA:BB:CC:00:00:01", 120, 80, 93, 70), "BP2A 0417").getOrThrow()
        assertEquals(120.0, draft.value(10))
        assertEquals(80.0, draft.value(11))
        assertEquals(70.0, draft.value(12))
        assertEquals("parsed", draft.parsingStatus)
    }

    @Test
    fun ecgRecordCarriesAverageRateAndAnalysis() {
        val draft = capture(ecg, PreferredBleSlot.ECG, Er2Ecg(context, "AA:BB:CC:00:00:04", heartRate = 75), "ER2-S 2001").getOrThrow()
        assertEquals(75.0, draft.value(20))
        // `getValue` throws if the key is absent. The calculated rate only has to fall within
        // 70..80, around the 75 the device reports.
        val calculated = draft.mobileParsedPayload.getValue("ecg_calculated_heart_rate").toDouble()
        assertTrue("calculated $calculated", calculated in 70.0..80.0)
        assertTrue(draft.mobileParsedPayload.getValue("ecg_preliminary_conclusion").isNotBlank())
    }

    @Test
    fun pulseOximeterGivesMedians() {
        val draft = capture(oximetry, PreferredBleSlot.PULSE_OXIMETER, PlxOximeter(context, "AA:BB:CC:00:00:05", spo2 = 98, pulse = 72), "Oximeter PO3").getOrThrow()
        assertEquals(98.0, draft.value(30))
        assertEquals(72.0, draft.value(31))
    }

    @Test
    fun uvsTonCuffGivesItsReading() {
        // On Android 12 and older, with the pulse sent as the SFLOAT "not a number" code.
        val cuff = BlsCuff(context, "AA:BB:CC:00:00:02", "UVS01-TON", 131, 86, 101, NO_VALUE).apply { legacyNotifications = true }
        // Because the pulse is `NO_VALUE`, the draft leaves out metric 12 entirely rather than
        // storing some number for it.
        val draft = capture(bloodPressure, PreferredBleSlot.BLOOD_PRESSURE, cuff, "UVS01-TON").getOrThrow()
        assertEquals(131.0, draft.value(10))
        assertEquals(86.0, draft.value(11))
        assertTrue(draft.values.none { it.metric == 12 })
    }

    @Test
    fun standardBloodPressureCuffGivesItsReading() {
        // Every value here is real, including pulse 61 as the fourth argument, so all three
        // metrics must be present.
        val cuff = BlsCuff(context, "AA:BB:CC:00:00:03", "A&D UA-651BLE", 118, 76, 90, 61)
        val draft = capture(bloodPressure, PreferredBleSlot.BLOOD_PRESSURE, cuff, "A&D UA-651BLE").getOrThrow()
        assertEquals(118.0, draft.value(10))
        assertEquals(76.0, draft.value(11))
        assertEquals(61.0, draft.value(12))
    }

    @Test
    fun aScannedStandardCuffIsConnectedOnceAndOtherDevicesAreLeftAlone() {
        // Only the cuff's scan results carry this advertising record; the oximeter's result
        // carries none.
        val bloodPressureAdvert = ScanRecord.parseFromBytes(byteArrayOf(2, 1, 6, 3, 3, 0x10, 0x18))
        val other = PlxOximeter(context, "AA:BB:CC:00:00:41", spo2 = 97, pulse = 70)
        val cuff = BlsCuff(context, "AA:BB:CC:00:00:42", "A&D UA-651BLE", 122, 78, 92, NO_VALUE, delayMs = 1_000)
        // The cuff is reported twice, at -60 and -55 dBm. The driver must connect to it exactly
        // once and never connect to the oximeter, even though the oximeter has the strongest
        // signal at -40.
        val scanned = listOf(ScanResult(other.device, null, -40, 0), ScanResult(cuff.device, bloodPressureAdvert, -60, 0), ScanResult(cuff.device, bloodPressureAdvert, -55, 0))
        val draft = scanAndCapture(StandardBloodPressureBleDriver(app.preferredBleDeviceStore), bloodPressure, scanned, other, cuff)
        assertEquals(122.0, draft.value(10))
        assertTrue(draft.values.none { it.metric == 12 })
        assertEquals(0, other.connections)
        assertEquals(1, cuff.connections)
    }

    @Test
    fun aPulseOximeterReportedTwiceByTheScanIsConnectedOnce() {
        val oximeter = PlxOximeter(context, "AA:BB:CC:00:00:43", spo2 = 96, pulse = 68)
        // The same device appears twice with no record, and the two reports must lead to a single
        // connection.
        val scanned = listOf(ScanResult(oximeter.device, null, -50, 0), ScanResult(oximeter.device, null, -45, 0))
        val draft = scanAndCapture(StandardPulseOximeterBleDriver(app.preferredBleDeviceStore), oximetry, scanned, oximeter)
        assertEquals(96.0, draft.value(30))
        assertEquals(1, oximeter.connections)
    }

    @Test
    fun lepuFramesWithBadCrcAreSkippedAndAnErrorResultFailsTheCapture() {
        // Although the first result is corrupted, the capture still returns 125, so the bad frame
        // is skipped and a later frame is used.
        val skipped = capture(bloodPressure, PreferredBleSlot.BLOOD_PRESSURE, Bp2aCuff(context, "AA:BB:CC:00:00:11", 125, 82, 96, 66, corruptFirstResult = true), "BP2A 0417")
        assertEquals(125.0, skipped.getOrThrow().value(10))

        val failed = capture(bloodPressure, PreferredBleSlot.BLOOD_PRESSURE, Bp2aCuff(context, "AA:BB:CC:00:00:12", 125, 82, 96, 66, resultCode = 3), "BP2A 0417")
        // The device's result code 3 must appear in the failure message as "код 3" ("code 3").
        assertTrue(failed.exceptionOrNull()!!.message!!.contains("код 3"))
    }

    @Test
    fun ecgShorterThan30SecondsFails() {
        val result = capture(ecg, PreferredBleSlot.ECG, Er2Ecg(context, "AA:BB:CC:00:00:14", heartRate = 75, recordSeconds = 12), "ER2-S 2001")
        // A 12-second recording is below the 30-second minimum, and the message must name that
        // limit.
        assertTrue(result.exceptionOrNull()!!.message!!.contains("30"))
    }

    @Test
    fun prepareFailsWithoutPermissionOrWithBluetoothOff() = runBlocking {
        // Bluetooth stays off for both calls, so the second call's permission message shows that
        // `prepare` checks permissions before it checks the adapter.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false)
        val off = app.measurementCaptureGateway.prepare(1, 10, bloodPressure)
        assertEquals("Bluetooth выключен. Включите его и повторите измерение.", off.exceptionOrNull()!!.message)

        shadowOf(context).denyPermissions(android.Manifest.permission.BLUETOOTH_SCAN, android.Manifest.permission.BLUETOOTH_CONNECT)
        val denied = app.measurementCaptureGateway.prepare(1, 10, bloodPressure)
        assertEquals("Для измерения нужно разрешить поиск и подключение Bluetooth-устройств.", denied.exceptionOrNull()!!.message)
    }

    @Test
    fun scannerClassifiesScannedAndBondedDevices() = runBlocking {
        val adapter = BluetoothAdapter.getDefaultAdapter()
        // Registers a name on the shadow device; these tests give no advertising records, so the
        // name is the only thing that tells the devices apart.
        fun named(address: String, name: String) = adapter.getRemoteDevice(address).also { shadowOf(it).setName(name) }
        val scanner = shadowOf(adapter.bluetoothLeScanner)
        scanner.addScanResult(android.bluetooth.le.ScanResult(named("AA:BB:CC:00:00:21", "UVS01-TON"), null, -50, 0))
        scanner.addScanResult(android.bluetooth.le.ScanResult(named("AA:BB:CC:00:00:22", "ER2-S 1"), null, -60, 0))
        scanner.addScanResult(android.bluetooth.le.ScanResult(named("AA:BB:CC:00:00:23", "Mi Smart Band"), null, -40, 0))
        shadowOf(adapter).setBondedDevices(setOf(named("AA:BB:CC:00:00:24", "Oximeter JKS50")))

        // The expected categories follow the order the results were added: UVS01-TON, ER2-S 1 and
        // then Mi Smart Band. The bonded oximeter appears only through `getBondedDevices`.
        val scanned = app.bleDeviceScanner.scanDevices(timeoutMs = 500).getOrThrow()
        assertEquals(
            listOf(BleDeviceCategory.BLOOD_PRESSURE, BleDeviceCategory.ECG, BleDeviceCategory.SMART_WATCH),
            scanned.map { it.category },
        )
        assertEquals(BleDeviceCategory.PULSE_OXIMETER, app.bleDeviceScanner.getBondedDevices().getOrThrow().single().category)
    }

    @Test
    fun preferredDeviceStoreKeepsAndClearsADevicePerSlot() {
        val store = app.preferredBleDeviceStore
        store.save(PreferredBleSlot.ECG, PreferredBleDevice("AA:BB:CC:00:00:31", "ER2-S 1"))
        store.save(PreferredBleSlot.BLOOD_PRESSURE, PreferredBleDevice("AA:BB:CC:00:00:32", "BP2A"))
        store.clear(PreferredBleSlot.BLOOD_PRESSURE)

        // A new store built on the same context still sees the saved ECG device and no blood
        // pressure device, so saves and clears persist beyond the instance that made them.
        val reopened = PreferredBleDeviceStore(context)
        assertEquals("AA:BB:CC:00:00:31", reopened.get(PreferredBleSlot.ECG)?.address)
        assertEquals(null, reopened.get(PreferredBleSlot.BLOOD_PRESSURE))
        // Clearing a slot also resets the observable `bloodPressureDevice` value on the original
        // store.
        assertEquals(null, store.bloodPressureDevice.value)
    }
}
