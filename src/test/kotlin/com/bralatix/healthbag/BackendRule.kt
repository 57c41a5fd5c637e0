package com.bralatix.healthbag

import android.os.Looper
import com.bralatix.healthbag.stubs.backend.BackendStub
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Starts the backend stand-in before the activity launches and stops it after the test. */
class BackendRule : ExternalResource() {
    lateinit var backend: BackendStub

    override fun before() {
        backend = BackendStub().start()
    }

    override fun after() = backend.stop()
}

/** Runs main-thread work until [condition] holds, letting the main looper's clock move on. */
fun waitOnMain(timeoutMs: Long = 15_000, condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        check(System.currentTimeMillis() < deadline) { "timed out" }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        Thread.sleep(20)
    }
}
