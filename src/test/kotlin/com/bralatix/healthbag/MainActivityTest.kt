/*
 * Covers both start paths. Without a stored session, login appears: a wrong password shows the
 * login error and the right one moves on to the first onboarding step. With a stored session and
 * finished onboarding, the app opens straight on the dashboard greeting and the home tab exists.
 */
package com.bralatix.healthbag

import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1400dp")
class MainActivityTest : AppTest(signedIn = false, onboarded = false) {
    @Test
    fun withoutSessionSplashLeadsToLoginAndSigningInReachesOnboarding() {
        waitFor("Вход")
        compose.onNodeWithText("Email").performTextInput(backend.email)
        // A wrong password goes in first, so the error text is checked before the successful login
        // in the same run.
        compose.onNodeWithText("Пароль").performTextInput("wrong")
        tap("Войти")
        waitFor("Не удалось выполнить вход")

        // The field keeps the earlier input, so it is cleared before the real password is typed.
        compose.onNodeWithText("Пароль").performTextClearance()
        compose.onNodeWithText("Пароль").performTextInput(backend.password)
        tap("Войти")
        waitFor("Устройства пациента")
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1400dp")
class StoredSessionStartTest : AppTest(signedIn = true, onboarded = true) {
    @Test
    fun aStoredSessionGoesThroughOnboardingToTheMainShell() {
        waitFor("Здравствуйте, Анна!")
        compose.onNodeWithContentDescription("Главная").assertExists()
    }
}
