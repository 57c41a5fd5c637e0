/*
 * Connection stages, from searching to ready, plus disconnected and error outcomes.
 */
package com.bralatix.healthbag.data.measurements

enum class MeasurementConnectionStep {
    SEARCHING,
    CONNECTING,
    DISCOVERING_SERVICES,
    READY,
    DISCONNECTED,
    ERROR,
}
