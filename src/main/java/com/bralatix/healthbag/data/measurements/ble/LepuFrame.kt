/*
 * Holds one parsed frame: header fields, payload, CRC check result and raw hex.
 */
package com.bralatix.healthbag.data.measurements.ble

data class LepuFrame(
    val commandId: Int,
    val responseType: Int,
    val counter: Int,
    val payload: ByteArray,
    val crcOk: Boolean,
    val rawHex: String,
)
