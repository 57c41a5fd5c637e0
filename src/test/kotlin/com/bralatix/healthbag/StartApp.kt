/*
 * A launcher rather than a check. It runs MainActivity against the backend with native graphics,
 * so the view tree can be drawn. It waits until the splash text disappears, writes the window to
 * target/start.png and prints every text on screen. BackendRule's defaults leave the patient
 * signed out, so the screen captured is the one a new user reaches first.
 */
package com.bralatix.healthbag

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The start command (README): runs MainActivity under Robolectric against the backend stand-in,
 * waits for the first screen after the splash, saves target/start.png and prints the texts on
 * screen. `mvn test` leaves it out; `mvn test -Dtest=StartApp` runs it.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    private val backendRule = BackendRule()
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(backendRule).around(compose)

    @Test
    fun start() {
        // The splash is recognised by its app-name text; once that text is gone, the first real
        // screen has been composed.
        waitOnMain { compose.onAllNodesWithText("HealthBag").fetchSemanticsNodes().isEmpty() }
        compose.waitForIdle()
        val view = compose.activity.window.decorView
        // The decor view is drawn into an ARGB bitmap of its own size. Real pixels depend on the
        // NATIVE graphics mode the class enables.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        // This is the same level-by-level walk as AppTest.screenTexts. It also includes editable
        // text, so prefilled or typed input is printed.
        val texts = compose.onAllNodes(isRoot()).fetchSemanticsNodes().flatMap { root ->
            generateSequence(listOf(root)) { level -> level.flatMap { it.children }.takeIf { it.isNotEmpty() } }.flatten()
        }.flatMap { node ->
            node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
                node.config.getOrNull(SemanticsProperties.EditableText)?.text.orEmpty().let { if (it.isEmpty()) emptyList() else listOf(it) }
        }
        println("Screen after splash (target/start.png):")
        texts.forEach { println("  $it") }
    }
}
