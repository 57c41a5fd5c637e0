/*
 * Adds the stored access token as a Bearer Authorization header to every outgoing request, or
 * passes the request unchanged when no token or a blank one is stored.
 */
package com.bralatix.healthbag.core.network

import com.bralatix.healthbag.core.security.SecureSessionStore
import okhttp3.Interceptor
import okhttp3.Response

class AuthInterceptor(
    private val secureSessionStore: SecureSessionStore,
) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        // The token is read on each request, so a token saved after a refresh applies to the next
        // call.
        val token = secureSessionStore.getAccessToken()
        val request = if (token.isNullOrBlank()) {
            chain.request()
        } else {
            chain.request().newBuilder()
                .addHeader("Authorization", "Bearer $token")
                .build()
        }
        return chain.proceed(request)
    }
}
