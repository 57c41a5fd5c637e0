/*
 * Holds the identities that questionnaire requests are tied to. The client id comes from
 * DeviceIdProvider, and the external user id is kept trimmed in private shared preferences. Writes
 * use commit, so they finish before returning and a read made right after sees them.
 */
package com.bralatix.healthbag.core.questionnaires

import android.content.Context
import android.content.SharedPreferences
import com.bralatix.healthbag.core.security.DeviceIdProvider

class QuestionnaireIdentityStore(context: Context) {
    private val appContext = context.applicationContext
    private val deviceIdProvider = DeviceIdProvider(appContext)
    private val prefs: SharedPreferences = appContext.getSharedPreferences(
        PREFS_NAME,
        Context.MODE_PRIVATE,
    )

    fun getOrCreateClientId(): String = deviceIdProvider.getOrCreate()

    /**
     * A null or blank value removes the key instead of storing an empty string.
     */
    fun setExternalUserId(value: String?) {
        if (value.isNullOrBlank()) {
            prefs.edit().remove(KEY_EXTERNAL_USER_ID).commit()
        } else {
            prefs.edit().putString(KEY_EXTERNAL_USER_ID, value.trim()).commit()
        }
    }

    /**
     * Reads also trim the value and treat a blank one as absent.
     */
    fun getExternalUserIdOrNull(): String? =
        prefs.getString(KEY_EXTERNAL_USER_ID, null)?.trim()?.takeIf { it.isNotBlank() }

    /**
     * Only the external user id is cleared; the client id stays.
     */
    fun clearUserIdentity() {
        prefs.edit().remove(KEY_EXTERNAL_USER_ID).commit()
    }

    companion object {
        private const val PREFS_NAME = "healthbag_questionnaire_identity"
        private const val KEY_EXTERNAL_USER_ID = "external_user_id"
    }
}
