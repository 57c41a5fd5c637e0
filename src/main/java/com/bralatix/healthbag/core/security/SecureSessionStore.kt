/*
 * Keeps access and session tokens in encrypted shared preferences, which are built on first token
 * read or write. If building throws a key or decryption failure anywhere in the cause chain, the
 * stored file and matching keystore entries are wiped and building is retried once. A second
 * failure yields unencrypted preferences under a separate name. Other errors propagate to the
 * caller. Writes use commit, so they finish synchronously before the method returns.
 */
package com.bralatix.healthbag.core.security

import android.content.Context
import android.content.SharedPreferences
import android.security.keystore.KeyPermanentlyInvalidatedException
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import java.io.File
import java.security.KeyStore
import javax.crypto.AEADBadTagException

class SecureSessionStore(context: Context) {
    private val appContext = context.applicationContext

    /**
     * Built on first access; if building throws, Kotlin's lazy caches nothing, so the next access
     * tries again.
     */
    private val prefs by lazy { createEncryptedPrefsWithRecovery() }

    fun getAccessToken(): String? = prefs.getString(KEY_ACCESS_TOKEN, null)

    fun getSessionToken(): String? = prefs.getString(KEY_SESSION_TOKEN, null)

    fun saveAccessToken(value: String?) {
        // Passing null removes the key, because SharedPreferences treats a null putString as a
        // removal.
        prefs.edit().putString(KEY_ACCESS_TOKEN, value).commit()
    }

    fun saveSessionToken(value: String?) {
        prefs.edit().putString(KEY_SESSION_TOKEN, value).commit()
    }

    fun clearTokens() {
        prefs.edit()
            .remove(KEY_ACCESS_TOKEN)
            .remove(KEY_SESSION_TOKEN)
            .commit()
    }

    /**
     * Clears every key in whichever store was chosen, whether encrypted or fallback.
     */
    fun clearAll() {
        prefs.edit().clear().commit()
    }

    private fun createEncryptedPrefsWithRecovery(): SharedPreferences = try {
        createEncryptedPrefs()
    } catch (t: Throwable) {
        if (!t.isRecoverableSecurityFailure()) {
            throw t
        }
        resetCorruptedSecureStorage()
        try {
            createEncryptedPrefs()
        } catch (_: Throwable) {
            // Second attempt failed as well: fall back to plain preferences.
            resetCorruptedSecureStorage()
            appContext.getSharedPreferences(FALLBACK_PREFS_NAME, Context.MODE_PRIVATE)
        }
    }

    private fun createEncryptedPrefs(): SharedPreferences {
        val masterKey = MasterKey.Builder(appContext)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()

        return EncryptedSharedPreferences.create(
            appContext,
            PREFS_NAME,
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
        )
    }

    /**
     * Each step is wrapped in its own runCatching, so one failing step does not stop the steps
     * after it.
     */
    private fun resetCorruptedSecureStorage() {
        runCatching {
            appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().clear().commit()
        }
        runCatching {
            // Deletes the backing XML directly, in case clearing through the preferences API
            // failed on unreadable contents.
            val prefsFile = File(appContext.applicationInfo.dataDir, "shared_prefs/$PREFS_NAME.xml")
            if (prefsFile.exists()) {
                prefsFile.delete()
            }
        }
        // Removes aliases equal to or starting with MASTER_KEY_ALIAS, so the retry builds a fresh
        // master key instead of reusing an invalidated one.
        runCatching {
            val keyStore = KeyStore.getInstance(ANDROID_KEYSTORE)
            keyStore.load(null)
            keyStore.aliases().toList()
                .filter { alias -> alias == MASTER_KEY_ALIAS || alias.startsWith(MASTER_KEY_ALIAS) }
                .forEach { alias ->
                    runCatching { keyStore.deleteEntry(alias) }
                }
        }
    }

    /**
     * Checks each exception in the cause chain. Matching by class-name substring also catches
     * types that are not imported, such as java.security.KeyStoreException or protobuf parse
     * errors.
     */
    private fun Throwable.isRecoverableSecurityFailure(): Boolean {
        var current: Throwable? = this
        while (current != null) {
            if (current is AEADBadTagException || current is KeyPermanentlyInvalidatedException) {
                return true
            }
            val className = current::class.java.name
            if (
                className.contains("KeyStoreException") ||
                className.contains("GeneralSecurityException") ||
                className.contains("InvalidProtocolBufferException")
            ) {
                return true
            }
            current = current.cause
        }
        return false
    }

    companion object {
        private const val PREFS_NAME = "healthbag_secure_session"
        private const val FALLBACK_PREFS_NAME = "healthbag_secure_session_fallback"
        private const val KEY_ACCESS_TOKEN = "access_token"
        private const val KEY_SESSION_TOKEN = "session_token"
        private const val ANDROID_KEYSTORE = "AndroidKeyStore"
        private const val MASTER_KEY_ALIAS = "_androidx_security_master_key_"
    }
}
