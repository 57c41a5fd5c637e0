/*
 * Retrofit endpoint that loads the patient dashboard; a null date leaves out the date query
 * parameter.
 */
package com.bralatix.healthbag.data.dashboard

import retrofit2.http.GET
import retrofit2.http.Query

interface DashboardApi {
    @GET("api/v1/patients/me/dashboard/")
    suspend fun myDashboard(@Query("date") date: String? = null): DashboardHomeDto
}
