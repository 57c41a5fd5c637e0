/*
 * States of on-device capture: waiting, recording, minimum ready and transferred.
 */
package com.bralatix.healthbag.data.measurements

enum class MeasurementDeviceCaptureState {
    WAITING,
    RECORDING,
    MINIMUM_READY,
    TRANSFERRED,
}
