/*
 * Handles authentication challenges by trading the stored session token for new tokens and
 * retrying the failed request. OkHttp calls authenticate on a challenge response. @Synchronized
 * makes concurrent challenges refresh one at a time. The refresh goes through a separate bare
 * OkHttp client that has neither the interceptor nor this authenticator, so it cannot recurse.
 * Both returned tokens are saved before the original request is rebuilt with the new access token.
 */
package com.bralatix.healthbag.core.network

import com.bralatix.healthbag.BuildConfig
import com.bralatix.healthbag.core.security.DeviceIdProvider
import com.bralatix.healthbag.core.security.SecureSessionStore
import com.bralatix.healthbag.data.auth.AuthApi
import com.bralatix.healthbag.data.auth.MobileRefreshRequest
import retrofit2.converter.kotlinx.serialization.asConverterFactory
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import okhttp3.Authenticator
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.Route
import java.io.IOException
import retrofit2.Retrofit

class MobileSessionAuthenticator(
    private val secureSessionStore: SecureSessionStore,
    private val deviceIdProvider: DeviceIdProvider,
    private val appVersionProvider: () -> String,
) : Authenticator {
    private val json = Json {
        ignoreUnknownKeys = true
        isLenient = true
        explicitNulls = false
    }

    @Synchronized
    override fun authenticate(route: Route?, response: Response): Request? {
        // If the first request gets a 401, the count is 1 and a refresh is tried. If the retried
        // request also fails, its priorResponse is set, the count is 2, and the method gives up
        // instead of looping.
        if (responseCount(response) >= 2) return null

        val path = response.request.url.encodedPath
        // A challenge on login, refresh or logout means those credentials themselves were refused,
        // so no refresh is attempted.
        if (
            path.contains("/api/v1/users/auth/mobile/login/") ||
            path.contains("/api/v1/users/auth/mobile/refresh/") ||
            path.contains("/api/v1/users/auth/mobile/logout/")
        ) {
            return null
        }

        // With no session token there is nothing to exchange, and returning null hands the 401
        // back to the caller.
        val sessionToken = secureSessionStore.getSessionToken() ?: return null
        val deviceId = deviceIdProvider.getOrCreate()

        val refreshApi = Retrofit.Builder()
            .baseUrl(BuildConfig.hostUrl("https://backend.example/"))
            .client(OkHttpClient.Builder().build())
            .addConverterFactory(json.asConverterFactory("application/json".toMediaType()))
            .build()
            .create(AuthApi::class.java)

        return try {
            // authenticate is synchronous on OkHttp's thread, so the suspend refresh call is
            // blocked on here.
            val refreshResult = runBlocking {
                refreshApi.mobileRefresh(
                    MobileRefreshRequest(
                        sessionToken = sessionToken,
                        deviceId = deviceId,
                        appVersion = appVersionProvider(),
                    ),
                )
            }

            secureSessionStore.saveAccessToken(refreshResult.accessToken)
            secureSessionStore.saveSessionToken(refreshResult.sessionToken)

            // header() replaces the old Authorization value instead of adding a second one.
            response.request.newBuilder()
                .header("Authorization", "Bearer ${refreshResult.accessToken}")
                .build()
        } catch (error: Exception) {
            // A refused refresh wipes the stored tokens; a network error keeps them for the next try.
            if (error !is IOException) secureSessionStore.clearTokens()
            null
        }
    }

    /**
     * Counts this response plus each earlier response linked through priorResponse.
     */
    private fun responseCount(response: Response): Int {
        var result = 1
        var current: Response? = response
        while (current?.priorResponse != null) {
            result++
            current = current.priorResponse
        }
        return result
    }
}
