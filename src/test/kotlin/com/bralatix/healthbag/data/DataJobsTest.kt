/*
 * Tests data jobs below the UI: the contacts fallback, the offline measurement queue and
 * NotificationCenter's live state. Each test gets a running backend and a logged-in AppContainer.
 * The queue test fails one capture so it is stored, appends twenty more concurrently, and checks
 * that the next screen load sends them all. The notification test polls the center's state while
 * idling the main looper, so work posted to it runs.
 */
package com.bralatix.healthbag.data

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.bralatix.healthbag.core.app.AppContainer
import com.bralatix.healthbag.core.common.Resource
import com.bralatix.healthbag.data.measurements.MeasurementCaptureRequest
import com.bralatix.healthbag.data.measurements.MeasurementCaptureValueRequest
import com.bralatix.healthbag.data.measurements.OfflineMeasurementStore
import com.bralatix.healthbag.data.measurements.PendingMeasurementCaptureDto
import com.bralatix.healthbag.stubs.backend.BackendStub
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DataJobsTest {
    private lateinit var backend: BackendStub
    private lateinit var app: AppContainer

    @Before
    fun setUp() = runBlocking {
        backend = BackendStub().start()
        app = AppContainer(ApplicationProvider.getApplicationContext())
        app.authRepository.login(backend.email, backend.password)
        // Without Unit, runBlocking would return login's result. Unit keeps setUp void, which
        // JUnit requires of a @Before method.
        Unit
    }

    @After
    fun tearDown() = backend.stop()

    @Test
    fun contactsFallBackToTheProfileOn404() = runBlocking {
        backend.contactsEndpoint = false
        val contacts = app.profileRepository.loadContacts() as Resource.Success
        assertEquals(listOf("Игорь Смирнов"), contacts.data.map { it.fullName })
    }

    @Test
    fun aFailedCapturePostIsQueuedAndSentOnTheNextScreenLoad() = runBlocking {
        val before = backend.sessionsOf(1).size
        val request = MeasurementCaptureRequest(
            primaryMetric = 10,
            capturedAt = java.time.OffsetDateTime.now().toString(),
            values = listOf(MeasurementCaptureValueRequest(metric = 10, numericValue = 131.0), MeasurementCaptureValueRequest(metric = 11, numericValue = 85.0)),
        )
        backend.failCaptures = true
        // Even with the post failing, captureMeasurement returns Success(true), because the
        // capture is queued rather than lost.
        assertEquals(true, (app.measurementRepository.captureMeasurement(1, request) as Resource.Success).data)
        // Captures queued at the same time are all kept.
        val store = OfflineMeasurementStore(ApplicationProvider.getApplicationContext())
        // Twenty appends run concurrently on IO threads, and coroutineScope waits for them all.
        // Together with the queued failed capture, 21 are pending.
        coroutineScope { repeat(20) { launch(Dispatchers.IO) { store.append(PendingMeasurementCaptureDto(java.util.UUID.randomUUID().toString(), 1, request, "")) } } }
        assertEquals(before, backend.sessionsOf(1).size)
        backend.failCaptures = false
        // A capture the server rejects as invalid is reported, not queued.
        assertTrue(app.measurementRepository.captureMeasurement(1, request.copy(values = emptyList())) is Resource.Error)

        val screen = app.measurementRepository.loadScreen(1, 10, "week", null) as Resource.Success
        // 21 is the one failed capture plus the twenty appended ones, all sent by this single
        // load.
        assertEquals(before + 21, backend.sessionsOf(1).size)
        assertTrue(screen.data.measurements.any { it.primaryValue == 131.0 })
    }

    @Test
    fun aPushedNotificationUpdatesTheListAndUnreadCount() {
        val center = app.notificationCenter
        center.ensureInitialized()
        // Before any push there are three seeded items, two of them unread, and one socket open.
        waitFor { backend.openSockets() == 1 && center.state.value.items.size == 3 }
        assertEquals(2, center.state.value.unreadCount)

        backend.pushNotification("Давление выше нормы", "Измерьте ещё раз")
        waitFor { center.state.value.unreadCount == 3 }
        // The pushed notification lands unread at the top of the list.
        assertEquals("Давление выше нормы", center.state.value.items.first().title)

        center.markRead(center.state.value.items.first().id)
        // markRead lowers the unread count by one once the change is applied.
        waitFor { center.state.value.unreadCount == 2 }

        // A socket the server closes ends cleanly.
        backend.closeSockets()
        waitFor { !center.state.value.isRealtime }
        // A socket closed by the server turns realtime off without setting an error.
        assertNull(center.state.value.error)
    }

    private fun waitFor(condition: () -> Boolean) {
        // Allows 10 s of wall time. Each round runs what is already due on the main looper without
        // moving its clock, unlike waitOnMain.
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }
}
