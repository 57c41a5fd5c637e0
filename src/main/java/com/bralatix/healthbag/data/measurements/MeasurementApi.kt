/*
 * Declares Retrofit endpoints for measurements: plans and metric groups come back as pages, a
 * session or a metric screen is fetched by id, and captures are posted to a group. Every call is a
 * suspend function, so it must run inside a coroutine.
 */
package com.bralatix.healthbag.data.measurements

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface MeasurementApi {
    @GET("api/v1/measurements/my/plans/")
    suspend fun getMyMeasurementPlans(): MeasurementPageDto<MeasurementPlanSummaryDto>

    @GET("api/v1/measurements/metric-groups/")
    suspend fun getMetricGroups(): MeasurementPageDto<MeasurementMetricGroupDefinitionDto>

    @GET("api/v1/measurements/my/sessions/{sessionId}/")
    suspend fun getMyMeasurementSession(
        @Path("sessionId") sessionId: Int,
    ): MeasurementSessionDetailDto

    /**
     * groupId goes into the path, and primary_metric, scale and anchor are all required query
     * parameters.
     */
    @GET("api/v1/measurements/my/metric-groups/{groupId}/screen/")
    suspend fun getMetricScreen(
        @Path("groupId") groupId: Int,
        @Query("primary_metric") primaryMetricId: Int,
        @Query("scale") scale: String,
        @Query("anchor") anchor: String,
    ): MeasurementScreenDto

    /**
     * Returns Unit, so Retrofit ignores any response body and only success or an HTTP error is
     * seen.
     */
    @POST("api/v1/measurements/my/metric-groups/{groupId}/capture/")
    suspend fun captureMeasurement(
        @Path("groupId") groupId: Int,
        @Body body: MeasurementCaptureRequest,
    )
}
