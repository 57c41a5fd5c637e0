/*
 * Fetches the dashboard through DashboardApi and wraps the outcome in Resource, so callers branch
 * on Success or Error rather than catching exceptions.
 */
package com.bralatix.healthbag.data.dashboard

import com.bralatix.healthbag.core.common.Resource
import kotlinx.coroutines.CancellationException

class DashboardRepository(
    private val dashboardApi: DashboardApi
) {
    /**
     * The date defaults to null and is passed unchanged to myDashboard.
     */
    suspend fun loadDashboard(
        date: String? = null
    ): Resource<DashboardHomeDto> {
        // Any exception from the call but cancellation is returned as Resource.Error instead of
        // thrown.
        return try {
            Resource.Success(
                dashboardApi.myDashboard(date)
            )
        } catch (e: CancellationException) {
            // Rethrown so that coroutine cancellation still propagates instead of becoming an
            // Error.
            throw e
        } catch (e: Exception) {
            Resource.Error(
                message = "Не удалось загрузить главную страницу",
                throwable = e
            )
        }
    }
}
