/*
 * Retrofit suspend endpoints for the patient calendar that fetch a month, a day's agenda or a
 * date's slots, and post a consultation booking.
 */
package com.bralatix.healthbag.data.calendar

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

interface CalendarApi {
    /**
     * Retrofit leaves out a query parameter whose value is null, so selected_date is sent only
     * when a caller supplies it.
     */
    @GET("api/v1/scheduling/patient/calendar/month/")
    suspend fun patientCalendarMonth(
        @Query("month") month: String,
        @Query("selected_date") selectedDate: String? = null,
    ): CalendarMonthDto

    @GET("api/v1/scheduling/patient/calendar/day/")
    suspend fun patientCalendarDay(@Query("date") date: String): CalendarDayDto

    @GET("api/v1/scheduling/patient/calendar/slots/")
    suspend fun patientConsultationSlots(@Query("date") date: String): ConsultationSlotsDto

    @POST("api/v1/scheduling/patient/calendar/consultations/")
    suspend fun createConsultation(@Body body: CreateConsultationRequest): ConsultationBookedDto
}
