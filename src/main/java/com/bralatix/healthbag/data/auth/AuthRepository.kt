/*
 * Manages the mobile sign-in session by calling AuthApi, keeping the access and session tokens in
 * SecureSessionStore, and keeping the questionnaire user identity in step with the signed-in user.
 * login and refreshSession both store the token pair from the response. logout and refused
 * refreshes clear the tokens and the identity together. bootstrapSession treats the session token
 * as the sign that a session exists: it renews a missing access token and then confirms it with
 * me(). Errors from the API become Resource.Error or false, except that refreshSession rethrows
 * cancellation.
 */
package com.bralatix.healthbag.data.auth

import android.os.Build
import com.bralatix.healthbag.core.common.Resource
import com.bralatix.healthbag.core.questionnaires.QuestionnaireIdentityStore
import com.bralatix.healthbag.core.security.DeviceIdProvider
import com.bralatix.healthbag.core.security.SecureSessionStore
import java.io.IOException
import kotlinx.coroutines.CancellationException

class AuthRepository(
    private val authApi: AuthApi,
    private val secureSessionStore: SecureSessionStore,
    private val deviceIdProvider: DeviceIdProvider,
    private val questionnaireIdentityStore: QuestionnaireIdentityStore,
    private val appVersionProvider: () -> String,
) {
    /**
     * Sends the credentials together with the device id, manufacturer and model, platform and app
     * version. On success both returned tokens replace the stored ones. On any exception nothing
     * is saved and the error is wrapped.
     */
    suspend fun login(email: String, password: String): Resource<Unit> {
        return try {
            val response = authApi.mobileLogin(
                MobileLoginRequest(
                    email = email,
                    password = password,
                    deviceId = deviceIdProvider.getOrCreate(),
                    deviceName = "${Build.MANUFACTURER} ${Build.MODEL}",
                    devicePlatform = "android",
                    appVersion = appVersionProvider(),
                ),
            )
            secureSessionStore.saveAccessToken(response.accessToken)
            secureSessionStore.saveSessionToken(response.sessionToken)
            Resource.Success(Unit)
        } catch (error: Exception) {
            Resource.Error("Не удалось выполнить вход", error)
        }
    }

    suspend fun logout(): Resource<Unit> {
        // The session token is read before anything is cleared so the server can be told which
        // session ends. A null or blank token skips the network call.
        val sessionToken = secureSessionStore.getSessionToken()
        val deviceId = deviceIdProvider.getOrCreate()

        try {
            if (!sessionToken.isNullOrBlank()) {
                authApi.mobileLogout(
                    MobileLogoutRequest(
                        sessionToken = sessionToken,
                        deviceId = deviceId,
                    ),
                )
            }
        } catch (_: Exception) {
            // Server logout failure is ignored; local session is cleared anyway.
        }

        // Local clearing runs whether or not the server call succeeded, so logout always returns
        // Success.
        secureSessionStore.clearTokens()
        questionnaireIdentityStore.clearUserIdentity()
        return Resource.Success(Unit)
    }

    /**
     * Only checks that a session token is stored, without contacting the server, so a token the
     * server would refuse still counts.
     */
    fun hasStoredSession(): Boolean {
        return !secureSessionStore.getSessionToken().isNullOrBlank()
    }

    /**
     * Returns true only when a me() call succeeds. For example, with no access token stored and a
     * first me() failure, it makes two refreshes and two me() calls before giving up.
     */
    suspend fun bootstrapSession(): Boolean {
        // Without a session token nothing can be refreshed, so any leftover access token and user
        // id are cleared.
        if (secureSessionStore.getSessionToken().isNullOrBlank()) {
            secureSessionStore.clearTokens()
            questionnaireIdentityStore.clearUserIdentity()
            return false
        }

        if (secureSessionStore.getAccessToken().isNullOrBlank()) {
            val refreshed = refreshSession()
            if (!refreshed) {
                return false
            }
        }

        val meResult = me()
        if (meResult is Resource.Success) {
            return true
        }

        // A failed me() is treated as a stale access token. The session is refreshed once and
        // retried, and a second failure returns false.
        val refreshed = refreshSession()
        if (!refreshed) {
            return false
        }

        return me() is Resource.Success
    }

    suspend fun me(): Resource<MeDto> {
        return try {
            val result = authApi.me()
            // Records the user's id in the questionnaire identity store. A failure leaves the
            // stored id unchanged.
            questionnaireIdentityStore.setExternalUserId(result.id.toString())
            Resource.Success(result)
        } catch (error: Exception) {
            Resource.Error("Не удалось загрузить пользователя", error)
        }
    }

    /**
     * Exchanges the session token for a new token pair. Returns false without a network call when
     * no session token is stored.
     */
    private suspend fun refreshSession(): Boolean {
        val sessionToken = secureSessionStore.getSessionToken()
        if (sessionToken.isNullOrBlank()) {
            secureSessionStore.clearTokens()
            questionnaireIdentityStore.clearUserIdentity()
            return false
        }

        return try {
            val response = authApi.mobileRefresh(
                MobileRefreshRequest(
                    sessionToken = sessionToken,
                    deviceId = deviceIdProvider.getOrCreate(),
                    appVersion = appVersionProvider(),
                ),
            )
            secureSessionStore.saveAccessToken(response.accessToken)
            secureSessionStore.saveSessionToken(response.sessionToken)
            true
        } catch (error: Exception) {
            // Cancellation must propagate instead of being treated as a refused refresh.
            if (error is CancellationException) throw error
            // Only a refused refresh ends the session; a network error keeps it for the next start.
            if (error !is IOException) {
                secureSessionStore.clearTokens()
                questionnaireIdentityStore.clearUserIdentity()
            }
            false
        }
    }
}
