/*
 * Models a prepared measurement as a capture step and a close step, built from lambdas by the
 * factory functions below. The draft-based factories keep only the draft, return it as a success
 * on every capture and do nothing on close. The token-based factory ignores driverId and
 * sessionToken, runs the cleanup callback on close, and runs the start callback again on each
 * capture call.
 */
package com.bralatix.healthbag.data.measurements

interface PreparedMeasurementSession {
    suspend fun capture(): Result<CapturedMeasurementDraft>
    fun close()
}

/**
 * The session shapes the drivers hand out. A measurement taken during prepare() (BP2A, UVS01-TON)
 * is returned as it is; the others measure when capture() is called.
 */
fun PreparedMeasurementSession(
    closeAction: () -> Unit,
    captureAction: suspend () -> Result<CapturedMeasurementDraft>,
): PreparedMeasurementSession = object : PreparedMeasurementSession {
    override suspend fun capture(): Result<CapturedMeasurementDraft> = captureAction()
    override fun close() = closeAction()
}

@Suppress("UNUSED_PARAMETER")
fun PreparedMeasurementSession(driverId: String, draft: CapturedMeasurementDraft): PreparedMeasurementSession =
    PreparedMeasurementSession(closeAction = {}, captureAction = { Result.success(draft) })

@Suppress("UNUSED_PARAMETER")
fun PreparedMeasurementSession(
    driverId: String,
    title: String,
    details: String,
    screen: MeasurementScreenDto,
    capture: CapturedMeasurementDraft,
): PreparedMeasurementSession = PreparedMeasurementSession(driverId, capture)

@Suppress("UNUSED_PARAMETER")
fun PreparedMeasurementSession(
    driverId: String,
    sessionToken: String,
    onRequestStart: () -> Result<CapturedMeasurementDraft>,
    onCleanup: () -> Unit,
): PreparedMeasurementSession = PreparedMeasurementSession(closeAction = onCleanup, captureAction = { onRequestStart() })
