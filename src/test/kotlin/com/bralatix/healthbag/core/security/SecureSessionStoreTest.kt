/*
 * Checks that SecureSessionStore keeps both tokens across instances, that clearTokens removes them
 * for later instances too, and that clearing leaves the DeviceIdProvider id unchanged.
 */
package com.bralatix.healthbag.core.security

import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SecureSessionStoreTest {
    @Test
    fun tokensSurviveANewInstanceAndClearTokensDropsThem() {
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        // The id is read before any tokens are saved, so the final assertion shows that clearing
        // tokens does not replace it.
        val deviceId = DeviceIdProvider(context).getOrCreate()
        SecureSessionStore(context).apply {
            saveAccessToken("access-1")
            saveSessionToken("session-1")
        }

        // A new instance must read the tokens from storage, not from the earlier object.
        val reopened = SecureSessionStore(context)
        assertEquals("access-1", reopened.getAccessToken())
        assertEquals("session-1", reopened.getSessionToken())

        reopened.clearTokens()
        assertNull(SecureSessionStore(context).getAccessToken())
        assertNull(SecureSessionStore(context).getSessionToken())
        assertEquals(deviceId, DeviceIdProvider(context).getOrCreate())
    }
}
