// The fake device kinds (see FakeBlePeer.kt): a Lepu BP2A cuff, a Lepu ER2-S ECG recorder, a
// Bluetooth SIG blood pressure cuff (0x1810, as the UVS01-TON and other standard cuffs) and a PLX
// pulse oximeter (0x1822). Formats follow the device protocols; values come from the test.
package com.bralatix.healthbag.stubs.ble

import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_INDICATE
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE
import android.content.Context
import java.util.UUID
import kotlin.math.abs

/**
 * Device kinds built on FakeBlePeer. The two Lepu kinds answer command frames written to their
 * write characteristic with CRC-8 framed notifications. The standard cuff indicates one Blood
 * Pressure Measurement after subscription, and the oximeter notifies a PLX continuous reading
 * every second. Readings come from constructor values, and every other payload field is fixed.
 */
private val LEPU_SERVICE: UUID = UUID.fromString("14839ac4-7d7e-415c-9a42-167340cf2339")
private val LEPU_WRITE: UUID = UUID.fromString("8b00ace7-eb0b-49b0-bbe9-9aee0a26e1a3")
private val LEPU_NOTIFY: UUID = UUID.fromString("0734594a-a8e7-4b1a-a6b1-cd5243059a57")

/** Lepu frame: A5, cmd, ~cmd, response type 1, counter, 16-bit length, payload, CRC-8 (poly 0x07). */
fun lepuFrame(command: Int, payload: ByteArray, counter: Int = 0, corruptCrc: Boolean = false): ByteArray {
    val head = byteArrayOf(0xA5.toByte(), command.toByte(), command.inv().toByte(), 1, counter.toByte(), payload.size.toByte(), (payload.size shr 8).toByte())
    val body = head + payload
    var crc = 0
    for (byte in body) {
        crc = crc xor (byte.toInt() and 0xFF)
        repeat(8) { crc = if (crc and 0x80 != 0) ((crc shl 1) xor 0x07) and 0xFF else (crc shl 1) and 0xFF }
    }
    return body + (if (corruptCrc) crc xor 0xFF else crc).toByte()
}

private fun u16(value: Int) = byteArrayOf(value.toByte(), (value shr 8).toByte())

/** Lepu devices answer the command frames the driver writes to their write characteristic. */
abstract class LepuPeer(context: Context, address: String, name: String) : FakeBlePeer(context, address, name) {
    protected val notifyCharacteristic = characteristic(LEPU_NOTIFY, PROPERTY_NOTIFY)

    override fun services() = listOf(
        service(LEPU_SERVICE, characteristic(LEPU_WRITE, PROPERTY_WRITE or PROPERTY_WRITE_NO_RESPONSE), notifyCharacteristic),
    )

    override fun onWrite(characteristic: BluetoothGattCharacteristic, value: ByteArray) {
        if (characteristic.uuid == LEPU_WRITE && value.size >= 8 && value[0] == 0xA5.toByte()) onCommand(value[1].toInt() and 0xFF)
    }

    protected abstract fun onCommand(command: Int)
}

/**
 * BP2A cuff: after the start command (0x0A) each realtime request (0x08) gets an in-progress frame,
 * the third one the result. [corruptFirstResult] sends the first result with a bad CRC.
 */
class Bp2aCuff(
    context: Context,
    address: String,
    private val systolic: Int,
    private val diastolic: Int,
    private val mean: Int,
    private val pulse: Int,
    private val resultCode: Int = 0,
    private val corruptFirstResult: Boolean = false,
) : LepuPeer(context, address, "BP2A 0417") {
    private var started = false
    private var polls = 0
    private var resultsSent = 0

    override fun onCommand(command: Int) {
        if (command == 0x0A) started = true
        if (command != 0x08 || !started) return
        polls++
        val status = byteArrayOf(0, 0, 80) + u16(3900) + byteArrayOf(0, 0, 0, 0)
        val payload = if (polls < 3) {
            status + byteArrayOf(0) + byteArrayOf(0) + u16(150 * 100) + byteArrayOf(1) + u16(72) + byteArrayOf(1)
        } else {
            status + byteArrayOf(1) + byteArrayOf(resultCode.toByte()) + u16(systolic) + u16(mean) + u16(diastolic) + u16(pulse) + u16(0) + byteArrayOf(0)
        }
        val corrupt = polls >= 3 && corruptFirstResult && resultsSent++ == 0
        notify(notifyCharacteristic, lepuFrame(0x08, payload, polls and 0xFF, corrupt))
    }
}

/**
 * ER2-S recorder: each realtime request (0x03) gets four seconds of a synthetic ECG at 125 Hz with
 * one R wave every 60/[heartRate] s; once [recordSeconds] are reached it reports "saved" (4).
 */
class Er2Ecg(
    context: Context,
    address: String,
    private val heartRate: Int,
    private val recordSeconds: Int = 32,
) : LepuPeer(context, address, "ER2-S 2001") {
    private var recorded = 0
    private var sample = 0

    init {
        // Paired with the phone already, as after the system's pairing dialog.
        org.robolectric.Shadows.shadowOf(device).setBondState(android.bluetooth.BluetoothDevice.BOND_BONDED)
    }

    override fun onCommand(command: Int) {
        if (command != 0x03) return
        recorded = minOf(recorded + 4, recordSeconds)
        val runStatus = if (recorded >= recordSeconds) 4 else 2
        val samples = (0 until 500).map { ecgSample(sample++) }
        val payload = u16(heartRate) + byteArrayOf(0x04, 90) + byteArrayOf(recorded.toByte(), 0, 0, 0) +
            byteArrayOf(runStatus.toByte()) + ByteArray(11) + u16(samples.size) + samples.flatMap { u16(it).toList() }
        notify(notifyCharacteristic, lepuFrame(0x03, payload))
    }

    private fun ecgSample(index: Int): Int {
        val beat = 125 * 60 / heartRate
        val phase = index % beat
        return when {
            abs(phase - beat / 2) <= 2 -> 420 - 140 * abs(phase - beat / 2)
            else -> 0
        }
    }
}

/** Standard blood pressure cuff (0x1810/0x2A35): indicates one reading [delayMs] after the subscription. */
class BlsCuff(
    context: Context,
    address: String,
    name: String,
    private val systolic: Int,
    private val diastolic: Int,
    private val mean: Int,
    private val pulse: Int,
    private val delayMs: Long = 300,
) : FakeBlePeer(context, address, name) {
    private val measurement = characteristic(bleUuid(0x2A35), PROPERTY_INDICATE)

    override fun services() = listOf(service(bleUuid(0x1810), measurement))

    override fun onSubscribed(characteristic: BluetoothGattCharacteristic) {
        // Flags 0x04: mmHg, no time stamp, pulse rate present; values as SFLOAT with exponent 0.
        later(delayMs) { notify(measurement, byteArrayOf(0x04) + u16(systolic) + u16(diastolic) + u16(mean) + u16(pulse)) }
    }
}

/** PLX pulse oximeter (0x1822/0x2A5F): a continuous reading of [spo2] and [pulse] every second. */
class PlxOximeter(
    context: Context,
    address: String,
    private val spo2: Int,
    private val pulse: Int,
) : FakeBlePeer(context, address, "Oximeter PO3") {
    private val continuous = characteristic(bleUuid(0x2A5F), PROPERTY_NOTIFY)

    override fun services() = listOf(service(bleUuid(0x1822), continuous))

    override fun onSubscribed(characteristic: BluetoothGattCharacteristic) {
        // Flags byte 0 means no optional fields follow, unlike oximeters that append measurement
        // or device status.
        every(1_000) { notify(continuous, byteArrayOf(0) + u16(spo2) + u16(pulse)) }
    }
}
