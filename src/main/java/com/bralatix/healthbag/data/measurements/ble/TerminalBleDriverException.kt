/*
 * An IllegalStateException subtype that carries a message and an optional cause.
 */
package com.bralatix.healthbag.data.measurements.ble

class TerminalBleDriverException(
    message: String,
    cause: Throwable? = null,
) : IllegalStateException(message, cause)
