/*
 * Declares the Retrofit endpoints for mobile login, token refresh, logout and fetching the current
 * user; each is a suspend call whose errors reach the caller as exceptions.
 */
package com.bralatix.healthbag.data.auth

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST

interface AuthApi {
    @POST("api/v1/users/auth/mobile/login/")
    suspend fun mobileLogin(@Body body: MobileLoginRequest): MobileAuthResponse

    @POST("api/v1/users/auth/mobile/refresh/")
    suspend fun mobileRefresh(@Body body: MobileRefreshRequest): MobileAuthResponse

    @POST("api/v1/users/auth/mobile/logout/")
    suspend fun mobileLogout(@Body body: MobileLogoutRequest)

    @GET("api/v1/users/me/")
    suspend fun me(): MeDto
}
