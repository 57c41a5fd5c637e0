/*
 * Wraps each CalendarApi call so that callers get a Resource instead of a thrown exception. A
 * returned value becomes Success, and any Exception becomes Error carrying a fixed message for
 * that action plus the original cause.
 */
package com.bralatix.healthbag.data.calendar

import com.bralatix.healthbag.core.common.Resource

class CalendarRepository(
    private val api: CalendarApi,
) {

    /**
     * month and selectedDate go to the API as strings without being parsed or checked here.
     */
    suspend fun loadMonth(month: String, selectedDate: String): Resource<CalendarMonthDto> = try {
        Resource.Success(api.patientCalendarMonth(month, selectedDate))
    } catch (exception: Exception) {
        Resource.Error("Не удалось загрузить календарь", exception)
    }

    suspend fun loadDay(date: String): Resource<CalendarDayDto> = try {
        Resource.Success(api.patientCalendarDay(date))
    } catch (exception: Exception) {
        Resource.Error("Не удалось загрузить события дня", exception)
    }

    suspend fun loadSlots(date: String): Resource<ConsultationSlotsDto> = try {
        Resource.Success(api.patientConsultationSlots(date))
    } catch (exception: Exception) {
        Resource.Error("Не удалось загрузить слоты консультаций", exception)
    }

    /**
     * The request body holds only startsAt, which is passed through unchanged.
     */
    suspend fun createConsultation(startsAt: String): Resource<ConsultationBookedDto> = try {
        Resource.Success(api.createConsultation(CreateConsultationRequest(startsAt)))
    } catch (exception: Exception) {
        Resource.Error("Не удалось записаться на консультацию", exception)
    }
}
