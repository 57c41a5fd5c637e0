package com.bralatix.healthbag

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val backendRule = BackendRule()
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(backendRule).around(compose)

    private fun waitForText(text: String) = waitOnMain {
        compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun withoutSessionSplashLeadsToLoginAndSigningInReachesOnboarding() {
        waitForText("Вход")
        compose.onNodeWithText("Email").performTextInput(backendRule.backend.email)
        compose.onNodeWithText("Пароль").performTextInput("wrong")
        compose.onNodeWithText("Войти").performClick()
        waitForText("Не удалось выполнить вход")

        compose.onNodeWithText("Пароль").performTextClearance()
        compose.onNodeWithText("Пароль").performTextInput(backendRule.backend.password)
        compose.onNodeWithText("Войти").performClick()
        waitForText("Устройства пациента")
    }
}
