/*
 * Exercises AuthRepository and token refresh against the backend through a fresh AppContainer per
 * test. It covers login results and stored tokens, bootstrapSession, and what happens after a 401
 * when the refresh succeeds, is lost to the network, or is refused.
 */
package com.bralatix.healthbag.data

import androidx.test.core.app.ApplicationProvider
import com.bralatix.healthbag.core.app.AppContainer
import com.bralatix.healthbag.core.common.Resource
import com.bralatix.healthbag.stubs.backend.BackendStub
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AuthSessionTest {
    private lateinit var backend: BackendStub
    private lateinit var app: AppContainer

    @Before
    fun setUp() {
        backend = BackendStub().start()
        app = AppContainer(ApplicationProvider.getApplicationContext())
    }

    @After
    fun tearDown() = backend.stop()

    @Test
    fun signInStoresTokensAndAWrongPasswordGivesTheErrorText() = runBlocking {
        val wrong = app.authRepository.login(backend.email, "wrong")
        // A failed login returns an Error with the user-facing text and leaves no access token
        // stored.
        assertEquals("Не удалось выполнить вход", (wrong as Resource.Error).message)
        assertNull(app.secureSessionStore.getAccessToken())

        assertTrue(app.authRepository.login(backend.email, backend.password) is Resource.Success)
        assertTrue(app.secureSessionStore.getAccessToken()!!.isNotBlank())
        // With tokens stored, bootstrapSession must report a usable session.
        assertTrue(app.authRepository.bootstrapSession())
    }

    @Test
    fun a401RefreshesAndRetriesAndAFailedRefreshClearsTokens() = runBlocking {
        app.authRepository.login(backend.email, backend.password)
        val firstAccess = app.secureSessionStore.getAccessToken()
        // Expired tokens make the next call get a 401. The repository refreshes and retries, so
        // the call succeeds with a different access token.
        backend.expireAccessTokens()

        assertTrue(app.profileRepository.loadProfileHome() is Resource.Success)
        assertNotEquals(firstAccess, app.secureSessionStore.getAccessToken())

        // A refresh lost to the network keeps the session, at the 401 and at the next start.
        backend.expireAccessTokens()
        backend.dropRefresh = true
        val session = app.secureSessionStore.getSessionToken()
        assertTrue(app.profileRepository.loadProfileHome() is Resource.Error)
        // Without a refresh, bootstrap reports no session, but the session token stays, so a later
        // start can try again.
        assertFalse(app.authRepository.bootstrapSession())
        assertEquals(session, app.secureSessionStore.getSessionToken())
        backend.dropRefresh = false

        backend.expireAccessTokens()
        // An unknown session token makes the refresh be refused outright, and then both tokens are
        // cleared.
        app.secureSessionStore.saveSessionToken("revoked")
        assertTrue(app.profileRepository.loadProfileHome() is Resource.Error)
        assertNull(app.secureSessionStore.getAccessToken())
        assertNull(app.secureSessionStore.getSessionToken())
    }
}
