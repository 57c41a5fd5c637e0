/*
 * Shared harness for the app tests. BackendRule starts and seeds the backend. AppTest chains that
 * rule outside the compose rule, so the backend runs before MainActivity launches. The top-level
 * helpers advance Robolectric's main looper while wall time passes. Every wait polls a condition,
 * idles the looper 100 ms per round and sleeps, so work on other threads (network, sockets, BLE
 * peers) can progress. tap and tapTab wait for their target, click it and then settle, so the next
 * call sees the click's result.
 */
package com.bralatix.healthbag

import android.os.Looper
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.bralatix.healthbag.core.app.AppContainer
import com.bralatix.healthbag.stubs.backend.BackendStub
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.robolectric.Shadows.shadowOf
import androidx.compose.ui.semantics.getOrNull

/**
 * Starts the backend stand-in before the activity launches and stops it after the test. With
 * [signedIn] the patient has a stored session; with [onboarded] onboarding was finished earlier.
 */
class BackendRule(private val signedIn: Boolean = false, private val onboarded: Boolean = false) : ExternalResource() {
    lateinit var backend: BackendStub

    override fun before() {
        // start() returns the running instance, so the field is set only once the backend is up.
        backend = BackendStub().start()
        if (onboarded) backend.finishOnboarding()
        // Login goes through a separate AppContainer on the application context, so the tokens it
        // stores are present when the activity starts. runBlocking keeps before() from returning
        // until the login has finished.
        if (signedIn) runBlocking {
            AppContainer(ApplicationProvider.getApplicationContext()).authRepository.login(backend.email, backend.password)
        }
    }

    override fun after() = backend.stop()
}

/**
 * Runs main-thread work until [condition] holds, letting the main looper's clock move on 100 ms
 * for every [sleepMs] of wall time.
 */
fun waitOnMain(timeoutMs: Long = 15_000, sleepMs: Long = 20, condition: () -> Boolean) {
    // The deadline counts wall time, not looper time. With the default 20 ms sleep, a 15 s timeout
    // allows at most 750 rounds, so the looper clock can move on about 75 s.
    val deadline = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        // check throws IllegalStateException, which callers catch so they can add the screen's
        // texts to the failure.
        check(System.currentTimeMillis() < deadline) { "timed out" }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        // The sleep gives background threads real time to answer. Without it, looper time would
        // race ahead of the work being waited for.
        Thread.sleep(sleepMs)
    }
}

/** Lets the main looper run for a moment, as after a tap. */
fun settle() = repeat(5) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    Thread.sleep(20)
}

/** A test of the app from its start: MainActivity against the backend stand-in. */
abstract class AppTest(signedIn: Boolean = true, onboarded: Boolean = true) {
    protected val backendRule = BackendRule(signedIn, onboarded)
    protected val compose: AndroidComposeTestRule<*, MainActivity> = createAndroidComposeRule<MainActivity>()

    /**
     * outerRule makes the backend start before the activity launches and stop only after the
     * activity is torn down.
     */
    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(backendRule).around(compose)

    /**
     * backend is lateinit in the rule, so this getter is valid only after the rule's before() has
     * run.
     */
    protected val backend get() = backendRule.backend

    /**
     * Returns a Boolean instead of asserting, so it can be polled. With substring true, any text
     * containing the string matches.
     */
    protected fun shows(text: String, substring: Boolean = false) =
        compose.onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty()

    protected fun waitFor(text: String, substring: Boolean = false) = try {
        waitOnMain { shows(text, substring) }
    } catch (e: IllegalStateException) {
        throw AssertionError("\"$text\" not shown; on screen: ${screenTexts()}", e)
    }

    /**
     * Walks each root's semantics tree level by level. generateSequence yields each level's
     * children until a level has none, and the Text values of the flattened nodes are collected.
     * It is used to make failure messages show what was on screen.
     */
    protected fun screenTexts(): List<String> = compose.onAllNodes(androidx.compose.ui.test.isRoot()).fetchSemanticsNodes().flatMap { root ->
        generateSequence(listOf(root)) { level -> level.flatMap { it.children }.takeIf { it.isNotEmpty() } }.flatten()
    }.flatMap { node -> node.config.getOrNull(androidx.compose.ui.semantics.SemanticsProperties.Text).orEmpty().map { it.text } }

    protected fun waitGone(text: String) = waitOnMain { !shows(text) }

    /**
     * Tabs are found by content description, because waitFor matches only text.
     */
    protected fun tapTab(title: String) {
        waitOnMain { compose.onAllNodesWithContentDescription(title).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription(title).performClick()
        settle()
    }

    protected fun tap(text: String, substring: Boolean = false) {
        waitFor(text, substring)
        // onFirst picks the earliest match in the tree when a text appears more than once.
        compose.onAllNodesWithText(text, substring = substring).onFirst().performClick()
        settle()
    }
}
