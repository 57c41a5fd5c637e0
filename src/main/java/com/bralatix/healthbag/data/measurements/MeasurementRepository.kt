/*
 * Wraps the measurement API and an offline queue of captures, returning each result as a Resource
 * success or an error with a user-facing message. Captures that cannot be sent are stored in the
 * offline store. loadScreen replays that queue through syncPending before each screen request, so
 * the queue is drained before the screen is fetched.
 */
package com.bralatix.healthbag.data.measurements

import com.bralatix.healthbag.core.common.Resource
import java.time.OffsetDateTime
import kotlinx.coroutines.CancellationException
import retrofit2.HttpException
import java.util.UUID

class MeasurementRepository(
    private val api: MeasurementApi,
    private val offlineStore: OfflineMeasurementStore
) {
    suspend fun loadPatientMeasurementGroups(): Resource<List<PatientMeasurementGroup>> {
        return try {
            // Only plans that are visible to the patient and have status "active" are kept, keyed
            // by metricGroupId; if two plans share a group, associateBy keeps the later one.
            val plansByGroup = api.getMyMeasurementPlans()
                .results
                .filter { it.isVisibleToPatient && it.status == "active" }
                .associateBy { it.metricGroupId }

            // A group is kept only if it is active and has a kept plan, then ordered by sortOrder
            // with ties broken by name.
            val groups = api.getMetricGroups()
                .results
                .asSequence()
                .filter { it.isActive && plansByGroup.containsKey(it.id) }
                .sortedWith(compareBy<MeasurementMetricGroupDefinitionDto> { it.sortOrder }.thenBy { it.name })
                .mapNotNull { group ->
                    val primaryItem = group.items.filter { it.metric.isActive }.minWithOrNull(
                        compareByDescending<MeasurementMetricGroupItemDto> { it.isPrimary }.thenBy { it.sortOrder }
                    ) ?: return@mapNotNull null
                    // This cannot throw, because the filter above kept only groups present in
                    // plansByGroup. The primary item is the active-metric item with isPrimary true
                    // first, then the lowest sortOrder: for A(false, 1) and B(true, 5), B wins. A
                    // group with no active metric item is dropped.
                    val plan = plansByGroup.getValue(group.id)
                    // A blank group name falls back to the plan's group name. The description uses
                    // the group's own text unless it is blank or equals the name, then the plan's
                    // unless it also matches the plan title, and otherwise a fixed caption.
                    PatientMeasurementGroup(
                        groupId = group.id,
                        primaryMetricId = primaryItem.metric.id,
                        name = group.name.ifBlank { plan.metricGroupName },
                        description = group.description
                            ?.takeIf { it.isNotBlank() && !it.equals(group.name, ignoreCase = true) }
                            ?: plan.description
                                ?.takeIf { it.isNotBlank() && !it.equals(group.name, ignoreCase = true) && !it.equals(plan.title, ignoreCase = true) }
                            ?: "График и история показаний"
                    )
                }
                .toList()

            Resource.Success(groups)
        } catch (e: Exception) {
            Resource.Error("Не удалось загрузить список измерений", e)
        }
    }

    suspend fun loadScreen(
        groupId: Int,
        primaryMetricId: Int,
        scale: String?,
        anchor: String?
    ): Resource<MeasurementScreenDto> =
        try {
            // Failures of single queued entries are swallowed inside syncPending, so they do not
            // stop the screen request.
            syncPending()
            // A missing scale defaults to "day", and a missing anchor defaults to the current time
            // as an offset timestamp string.
            Resource.Success(
                api.getMetricScreen(
                    groupId = groupId,
                    primaryMetricId = primaryMetricId,
                    scale = scale ?: "day",
                    anchor = anchor ?: OffsetDateTime.now().toString()
                )
            )
        } catch (e: Exception) {
            Resource.Error("Не удалось загрузить измерения", e)
        }

    // Success(true) means the capture could not be sent and was queued offline.
    suspend fun captureMeasurement(
        groupId: Int,
        request: MeasurementCaptureRequest
    ): Resource<Boolean> {
        return try {
            api.captureMeasurement(
                groupId = groupId,
                body = request
            )
            // The send succeeded, so nothing was queued.
            Resource.Success(false)
        } catch (e: Exception) {
            // Cancellation is rethrown so a cancelled coroutine is neither queued nor reported as
            // an error.
            if (e is CancellationException) throw e
            // A capture the server rejects as invalid is not queued: it would be rejected again.
            if (e.isRejection()) return Resource.Error("Не удалось сохранить измерение", e)
            // Any other send failure queues the request under a fresh random localId, which sync
            // later uses to remove it.
            offlineStore.append(
                PendingMeasurementCaptureDto(
                    localId = UUID.randomUUID().toString(),
                    groupId = groupId,
                    request = request,
                    queuedAt = OffsetDateTime.now().toString()
                )
            )
            Resource.Success(true)
        }
    }

    /**
     * Unlike loadScreen, this does not flush the offline queue first.
     */
    suspend fun loadSession(sessionId: Int): Resource<MeasurementSessionDetailDto> =
        try {
            Resource.Success(api.getMyMeasurementSession(sessionId))
        } catch (e: Exception) {
            Resource.Error("Не удалось загрузить запись измерения", e)
        }

    suspend fun syncPending() {
        // Each entry is handled on its own, so one failure does not stop the rest.
        offlineStore.getAll().forEach { pending ->
            runCatching {
                try {
                    api.captureMeasurement(
                        groupId = pending.groupId,
                        body = pending.request
                    )
                } catch (e: HttpException) {
                    // For example, a 422 is swallowed and its entry is removed, while a 401 or 500
                    // is rethrown and the entry stays queued.
                    if (!e.isRejection()) throw e
                }
                // An entry is removed once it is sent or rejected as invalid; other failures stay
                // queued for the next sync.
                offlineStore.remove(pending.localId)
            }
        }
    }

    // A 4xx other than 401 (an ended session) means the server will never take this capture.
    private fun Exception.isRejection(): Boolean = this is HttpException && code() in 400..499 && code() != 401
}
