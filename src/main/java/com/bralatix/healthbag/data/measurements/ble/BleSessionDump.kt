/*
 * Keeps a rolling, timestamped log of BLE traffic for one session. Outgoing commands, raw
 * notifications and parsed LepuFrame values each append one line and bump their own counter. Only
 * the newest maxEntries lines are kept, while the counters go on counting over the whole session.
 * snapshot and persist expose the lines that are kept, summary reports the counters, and each line
 * is also sent to Logcat under tag.
 */
package com.bralatix.healthbag.data.measurements.ble

import android.content.Context
import android.util.Log
import java.io.File
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.collections.ArrayDeque

class BleSessionDump(
    private val tag: String,
    private val maxEntries: Int = 240,
) {
    /**
     * The deque is ordered oldest first, and append drops entries from the front once it is full.
     */
    private val entries = ArrayDeque<String>()
    var notifyCount: Int = 0
        private set
    var lepuFrameCount: Int = 0
        private set
    var realtimeFrameCount: Int = 0
        private set
    var writeCount: Int = 0
        private set

    fun event(message: String) {
        append("event $message")
    }

    fun write(commandId: Int, frame: ByteArray) {
        writeCount += 1
        append("tx cmd=0x${commandId.toHexByte()} len=${frame.size} hex=${frame.toHexString()}")
    }

    fun notify(raw: ByteArray) {
        notifyCount += 1
        append("rx_notify len=${raw.size} hex=${raw.toHexString()}")
    }

    fun frame(frame: LepuFrame) {
        lepuFrameCount += 1
        // Frames with command id 0x08 or 0x03 are counted as realtime frames in addition to
        // lepuFrameCount.
        if (frame.commandId == 0x08 || frame.commandId == 0x03) {
            realtimeFrameCount += 1
        }
        append(
            "rx_frame cmd=0x${frame.commandId.toHexByte()} type=${frame.responseType} " +
                "counter=${frame.counter} payload=${frame.payload.size} crc=${frame.crcOk} hex=${frame.rawHex}"
        )
    }

    fun summary(): String {
        return "notify=$notifyCount, lepu=$lepuFrameCount, rt=$realtimeFrameCount, tx=$writeCount"
    }

    fun snapshot(): String = entries.joinToString(separator = "\n")

    fun persist(context: Context, prefix: String): String? {
        // Any exception while creating the directory or writing the file returns null instead of a
        // path, so callers must handle null.
        return runCatching {
            val dir = File(context.cacheDir, "ble-dumps")
            if (!dir.exists()) {
                dir.mkdirs()
            }
            val timestamp = DateTimeFormatter
                .ofPattern("yyyyMMdd-HHmmss", Locale.US)
                .format(LocalDateTime.now())
            // The file name is the prefix, then local time to the second in the form
            // yyyyMMdd-HHmmss, then ".log".
            val file = File(dir, "$prefix-$timestamp.log")
            file.writeText(snapshot(), Charsets.UTF_8)
            file.absolutePath
        }.getOrElse {
            null
        }
    }

    private fun append(message: String) {
        val entry = "${OffsetDateTime.now()} $message"
        // maxEntries must be at least 1. With 0, this check passes on an empty deque and
        // removeFirst throws.
        if (entries.size >= maxEntries) {
            entries.removeFirst()
        }
        entries.addLast(entry)
        // Logcat gets the message without the timestamp that the stored entry carries.
        Log.d(tag, message)
    }

    /**
     * Masks to the low byte, so 0x1A3 prints as "a3".
     */
    private fun Int.toHexByte(): String = "%02x".format(this and 0xFF)

    private fun ByteArray.toHexString(): String = joinToString(separator = " ") {
        "%02x".format(it.toInt() and 0xFF)
    }
}
