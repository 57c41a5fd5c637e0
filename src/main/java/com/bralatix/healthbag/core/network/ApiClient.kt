/*
 * Builds the HTTP stack for backend calls, in two steps: buildOkHttp makes the client, and create
 * wraps that client in Retrofit. Interceptors run in the order they are added. The auth
 * interceptor runs first and attaches the bearer token, so the logging interceptor sees the final
 * headers and redacts Authorization. The authenticator is only invoked when a response comes back
 * as a challenge.
 */
package com.bralatix.healthbag.core.network

import com.bralatix.healthbag.BuildConfig
import retrofit2.converter.kotlinx.serialization.asConverterFactory
import kotlinx.serialization.json.Json
import okhttp3.Authenticator
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit

object ApiClient {
    /**
     * Unknown server fields are ignored so new fields don't break decoding, and nulls are left out
     * of encoded JSON.
     */
    private val json: Json = Json {
        ignoreUnknownKeys = true
        isLenient = true
        explicitNulls = false
    }

    fun buildOkHttp(
        authInterceptor: AuthInterceptor,
        authenticator: MobileSessionAuthenticator,
    ): OkHttpClient {
        val logging = HttpLoggingInterceptor().apply {
            // Only debug builds log full bodies; release builds log nothing.
            level = if (BuildConfig.DEBUG) {
                HttpLoggingInterceptor.Level.BODY
            } else {
                HttpLoggingInterceptor.Level.NONE
            }
            redactHeader("Authorization")
        }

        return OkHttpClient.Builder()
            .addInterceptor(authInterceptor)
            .authenticator(authenticator)
            .addInterceptor(logging)
            .build()
    }

    fun create(okHttpClient: OkHttpClient): Retrofit {
        return Retrofit.Builder()
            .baseUrl(BuildConfig.hostUrl("https://backend.example/"))
            .client(okHttpClient)
            .addConverterFactory(json.asConverterFactory("application/json".toMediaType()))
            .build()
    }
}
