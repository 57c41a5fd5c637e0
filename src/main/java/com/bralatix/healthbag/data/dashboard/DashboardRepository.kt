package com.bralatix.healthbag.data.dashboard

import com.bralatix.healthbag.core.common.Resource

class DashboardRepository(
    private val dashboardApi: DashboardApi
) {
    suspend fun loadDashboard(
        date: String? = null
    ): Resource<DashboardHomeDto> {
        // Any exception from the call, cancellation included, is returned as Resource.Error
        // instead of thrown.
        return try {
            Resource.Success(
                dashboardApi.myDashboard(date)
            )
        } catch (e: Exception) {
            Resource.Error(
                message = "Не удалось загрузить главную страницу",
                throwable = e
            )
        }
    }
}
