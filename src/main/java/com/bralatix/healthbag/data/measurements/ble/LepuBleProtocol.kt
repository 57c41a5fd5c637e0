/*
 * Encodes and decodes the framed byte protocol used over a Bluetooth LE service. buildFrame wraps
 * a command and its payload in a header and a trailing checksum, and decodeFrame checks and
 * unwraps one whole frame. Notification chunks go through appendAndExtractFrames, which keeps a
 * caller-owned byte buffer across calls and cuts complete frames out of it. Decoded payloads are
 * then parsed by decodeBp2aRealtime or decodeEr2Realtime, and buildLocalTimePayload builds the
 * set-time payload. Multi-byte fields are little-endian and are read through uint8, which returns
 * 0 past the end, so short input gives zeros rather than exceptions.
 */
package com.bralatix.healthbag.data.measurements.ble

import java.time.LocalDateTime
import java.util.UUID

object LepuBleProtocol {
    val SERVICE_UUID: UUID = UUID.fromString("14839ac4-7d7e-415c-9a42-167340cf2339")
    val WRITE_UUID: UUID = UUID.fromString("8b00ace7-eb0b-49b0-bbe9-9aee0a26e1a3")
    val NOTIFY_UUID: UUID = UUID.fromString("0734594a-a8e7-4b1a-a6b1-cd5243059a57")
    /**
     * Standard descriptor a client writes to turn on notifications, here for NOTIFY_UUID.
     */
    val CLIENT_CHARACTERISTIC_CONFIG_UUID: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

    /**
     * Every frame starts with this byte, and appendAndExtractFrames resynchronises on it.
     */
    private const val PREAMBLE = 0xa5

    const val COMMAND_ER2_RT_DATA = 0x03
    const val COMMAND_BP2A_RT_DATA = 0x08
    const val COMMAND_SET_TIME = 0xec

    // The BP2A start-measurement command and payload appear nowhere else in the code: these values
    // were chosen for this build (the device stand-in in stubs/ble answers them).
    const val COMMAND_CONTROL_MEASUREMENT = 0x0a
    val BP2A_START_PAYLOAD: ByteArray = byteArrayOf(0x01)

    fun buildFrame(
        commandId: Int,
        payload: ByteArray = byteArrayOf(),
        counter: Int = 0,
        responseType: Int = 0,
    ): ByteArray {
        require(commandId in 0..0xff) { "commandId must fit one byte" }
        require(counter in 0..0xff) { "counter must fit one byte" }
        require(responseType in 0..0xff) { "responseType must fit one byte" }

        // Layout: preamble, command, inverted command, response type, counter, two length bytes,
        // payload, CRC, so an empty payload gives an 8-byte frame.
        val frame = ByteArray(6 + 1 + payload.size + 1)
        frame[0] = PREAMBLE.toByte()
        frame[1] = commandId.toByte()
        // The bitwise complement of the command, e.g. 0x03 becomes 0xfc.
        frame[2] = commandId.inv().toByte()
        frame[3] = responseType.toByte()
        frame[4] = counter.toByte()
        frame[5] = (payload.size and 0xff).toByte()
        frame[6] = ((payload.size shr 8) and 0xff).toByte()
        payload.copyInto(frame, destinationOffset = 7)
        // The CRC covers every byte before it, header included, and sits in the last byte.
        frame[frame.lastIndex] = crc8Ccitt(frame.copyOfRange(0, frame.lastIndex)).toByte()
        return frame
    }

    fun decodeFrame(frame: ByteArray): LepuFrame? {
        // Eight bytes is the smallest frame, one with an empty payload.
        if (frame.size < 8 || frame[0].toInt() and 0xff != PREAMBLE) return null
        val commandId = uint8(frame, 1)
        val payloadLength = uint16le(frame, 5)
        // The declared length must account for every byte exactly, so a truncated or padded frame
        // is rejected rather than partly read.
        if (frame.size != 8 + payloadLength) return null

        val payload = frame.copyOfRange(7, 7 + payloadLength)
        val expectedCrc = crc8Ccitt(frame.copyOfRange(0, frame.lastIndex))
        val actualCrc = uint8(frame, frame.lastIndex)
        // A CRC mismatch still yields a frame, so callers must check crcOk before trusting it.
        return LepuFrame(
            commandId = commandId,
            responseType = uint8(frame, 3),
            counter = uint8(frame, 4),
            payload = payload,
            crcOk = actualCrc == expectedCrc,
            rawHex = frame.toHexString(),
        )
    }

    fun appendAndExtractFrames(buffer: MutableList<Byte>, data: ByteArray): List<LepuFrame> {
        data.forEach { buffer.add(it) }
        val frames = mutableListOf<LepuFrame>()

        while (true) {
            // Bytes before the first preamble cannot start a frame and are dropped; with no
            // preamble at all, the whole buffer is junk.
            val start = buffer.indexOfFirst { it.toInt() and 0xff == PREAMBLE }
            if (start < 0) {
                buffer.clear()
                break
            }
            repeat(start) { buffer.removeAt(0) }
            // Seven bytes are needed before the length field at offsets 5 and 6 can be read.
            if (buffer.size < 7) break

            val bytes = buffer.toByteArray()
            val payloadLength = uint16le(bytes, 5)
            val frameLength = 8 + payloadLength
            // The frame is still incomplete, so the bytes stay in the buffer for the next call.
            if (buffer.size < frameLength) break

            val raw = ByteArray(frameLength) { buffer[it] }
            // The frame's bytes leave the buffer before decoding, so the next pass starts right
            // after it.
            repeat(frameLength) { buffer.removeAt(0) }
            decodeFrame(raw)?.let { frames += it }
        }

        return frames
    }

    fun decodeBp2aRealtime(payload: ByteArray): Bp2aRealtime? {
        if (payload.size < 10) return null
        val status = Bp2aStatus(
            deviceStatus = uint8(payload, 0),
            batteryStatus = uint8(payload, 1),
            batteryPercent = uint8(payload, 2),
            batteryVoltage = uint16le(payload, 3) / 1000.0,
        )
        val paramType = uint8(payload, 9)
        // Parameter data starts at byte 10 and is capped at 20 bytes, so a 40-byte payload still
        // yields 20.
        val paramDataSize = (payload.size - 10).coerceAtMost(20)
        if (paramDataSize <= 0) return Bp2aRealtime(status, paramType)
        val paramData = payload.copyOfRange(10, 10 + paramDataSize)
        // Type 0 is read as a measurement in progress; pressure is the word at offset 1 divided by
        // 100 with integer division, and a pulse rate of 0 becomes null.
        val inProgress = if (paramType == 0 && paramData.size >= 7) {
            Bp2aInProgress(
                pressure = uint16le(paramData, 1) / 100,
                isDeflating = uint8(paramData, 3) == 1,
                pulseRate = uint16le(paramData, 4).takeIf { it > 0 },
                hasPulse = uint8(paramData, 6) == 1,
            )
        } else {
            null
        }
        // Type 1 with at least 12 bytes is read as a result; any other type leaves both inProgress
        // and result null.
        val result = if (paramType == 1 && paramData.size >= 12) {
            Bp2aResult(
                // The first byte of the result block is the device's result code, 0 for success.
                resultCode = uint8(paramData, 0),
                pressure = uint16le(paramData, 1),
                systolic = uint16le(paramData, 1),
                meanArterialPressure = uint16le(paramData, 3),
                diastolic = uint16le(paramData, 5),
                pulseRate = uint16le(paramData, 7),
            )
        } else {
            null
        }
        return Bp2aRealtime(status, paramType, inProgress, result)
    }

    fun decodeEr2Realtime(payload: ByteArray): Er2Realtime? {
        // The first 20 bytes are a fixed header, and the wave section follows it.
        if (payload.size < 20) return null
        val paramInfo = uint8(payload, 2)
        val runStatus = uint8(payload, 8) and 0x0f
        val waveRaws = payload.copyOfRange(20, payload.size)
        // The wave section begins with a two-byte declared sample count, which is passed on
        // unchecked against the samples actually decoded.
        val orgWaveCount = if (waveRaws.size >= 2) uint16le(waveRaws, 0) else 0
        val waveBytes = if (waveRaws.size >= 2) waveRaws.copyOfRange(2, waveRaws.size) else byteArrayOf()
        val waves = buildList {
            var index = 0
            // Samples are signed two-byte pairs, and an odd trailing byte is ignored.
            while (index + 1 < waveBytes.size) {
                val sample = i16le(waveBytes, index)
                // 0x7fff marks an invalid sample
                add(if (sample == 0x7fff) 0 else sample)
                index += 2
            }
        }

        return Er2Realtime(
            heartRate = uint16le(payload, 0),
            // paramInfo: bit 2 a reliable R signal, bit 0 the battery flag, bits 6-7 lead plug state
            // (non-zero: a lead is off, so the signal is poor).
            poorSignal = (paramInfo shr 6) and 0x03 != 0,
            rSignal = paramInfo and 0x04 != 0,
            batteryState = paramInfo and 0x01,
            batteryPercent = uint8(payload, 3),
            recordTimeSeconds = uint32le(payload, 4),
            runStatus = runStatus,
            declaredSamples = orgWaveCount,
            samples = waves,
        )
    }

    fun buildLocalTimePayload(now: LocalDateTime = LocalDateTime.now()): ByteArray =
        byteArrayOf(
            (now.year and 0xff).toByte(),
            ((now.year shr 8) and 0xff).toByte(),
            now.monthValue.toByte(),
            now.dayOfMonth.toByte(),
            now.hour.toByte(),
            now.minute.toByte(),
            now.second.toByte(),
        )

    /**
     * Bytes are written as two-digit lowercase hex joined by spaces, e.g. "a5 03".
     */
    fun ByteArray.toHexString(): String =
        joinToString(" ") { byte -> "%02x".format(byte.toInt() and 0xff) }

    fun uint8(bytes: ByteArray, offset: Int): Int =
        if (offset !in bytes.indices) 0 else bytes[offset].toInt() and 0xff

    fun uint16le(bytes: ByteArray, offset: Int): Int =
        uint8(bytes, offset) or (uint8(bytes, offset + 1) shl 8)

    private fun uint32le(bytes: ByteArray, offset: Int): Int =
        uint8(bytes, offset) or
            (uint8(bytes, offset + 1) shl 8) or
            (uint8(bytes, offset + 2) shl 16) or
            (uint8(bytes, offset + 3) shl 24)

    /**
     * Reinterprets the unsigned word as two's complement, e.g. bytes ff ff give 0xffff, which
     * becomes -1.
     */
    private fun i16le(bytes: ByteArray, offset: Int): Int {
        val value = uint16le(bytes, offset)
        return if (value >= 0x8000) value - 0x10000 else value
    }

    /**
     * Starts at 0 and processes bits most significant first, XORing 0x07 after each shift that
     * pushes out a set top bit, with the result masked to one byte.
     */
    private fun crc8Ccitt(data: ByteArray): Int {
        var crc = 0
        for (byte in data) {
            crc = crc xor (byte.toInt() and 0xff)
            repeat(8) {
                crc = if (crc and 0x80 != 0) {
                    ((crc shl 1) xor 0x07) and 0xff
                } else {
                    (crc shl 1) and 0xff
                }
            }
        }
        return crc
    }
}
