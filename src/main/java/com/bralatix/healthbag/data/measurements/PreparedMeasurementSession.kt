package com.bralatix.healthbag.data.measurements

interface PreparedMeasurementSession {
    /**
     * Reports success or failure as a Result; close ends the session.
     */
    suspend fun capture(): Result<CapturedMeasurementDraft>
    fun close()
}
