/*
 * Returns a per-install random UUID string, stored in private shared preferences on first use and
 * read back afterwards, so repeated calls give the same value.
 */
package com.bralatix.healthbag.core.security

import android.content.Context
import java.util.UUID

class DeviceIdProvider(
    context: Context,
) {
    private val prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun getOrCreate(): String {
        val existing = prefs.getString(KEY_DEVICE_ID, null)
        // A blank stored value counts as missing and is replaced with a new one.
        if (!existing.isNullOrBlank()) {
            return existing
        }

        val newValue = UUID.randomUUID().toString()
        prefs.edit().putString(KEY_DEVICE_ID, newValue).commit()
        return newValue
    }

    companion object {
        private const val PREFS_NAME = "healthbag_device"
        private const val KEY_DEVICE_ID = "device_id"
    }
}
