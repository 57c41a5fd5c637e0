/*
 * Exercises the signed-in shell against the backend: bottom tabs, the dashboard's day strip, the
 * morning banner, sign-out, calendar, chat, alerts with the system tray, profile sections, surveys
 * and measurement history. The backend's seeded data decides which texts are waited for. Its
 * flags, failDashboard and contactsEndpoint, switch failures on and off in the middle of a test.
 * Tests that rely on pushed events first wait for open sockets and for the app's own refreshes. A
 * push that arrives earlier is overwritten by those refreshes.
 */
package com.bralatix.healthbag

import android.app.DownloadManager
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1600dp")
class MainShellTest : AppTest() {
    private val banner = "Доброе утро! Как вам спалось?"

    private fun closeBanner() {
        waitFor(banner)
        // The banner's close control is the first clickable node inside the banner. Tapping the
        // banner text itself opens the survey instead.
        compose.onAllNodes(hasClickAction() and hasAnyAncestor(hasText(banner))).onFirst().performClick()
        settle()
    }

    @Test
    fun bottomBarHasFiveTabsAndTheAlertsBadgeCountsUnread() {
        waitFor("Здравствуйте, Анна!")
        listOf("Профиль", "Календарь", "Главная", "Уведомления", "Чат").forEach { compose.onNodeWithContentDescription(it).assertExists() }
        // The alerts badge must show the unread count of the seeded alerts, which is 2.
        waitFor("2")
    }

    @Test
    fun dashboardShowsTheDayAsksBeforeTakingAMedicationAndOpensAMeasurement() {
        closeBanner()
        tap("Принять")
        // Taking a medication asks for confirmation, and the item is marked taken only after that
        // tap.
        tap("Подтвердить")
        waitFor("Принято")

        // Day cells carry only the day of month, so a day is found by that number together with a
        // click action.
        val tomorrow = LocalDate.now().plusDays(1).dayOfMonth.toString()
        compose.onAllNodes(hasText(tomorrow) and hasClickAction()).onFirst().performClick()
        waitFor("Аспирин 100 мг")

        val yesterday = LocalDate.now().minusDays(1).dayOfMonth.toString()
        compose.onAllNodes(hasText(yesterday) and hasClickAction()).onFirst().performClick()
        tap("Пульсоксиметрия")
        waitFor("Добавить измерение")
        waitFor("Сатурация и пульс")
    }

    @Test
    fun morningBannerOpensTheSurveyIntro() {
        tap(banner)
        waitFor("Короткий утренний опрос о самочувствии после сна.")
    }

    @Test
    fun closingTheMorningBannerHidesItForToday() {
        closeBanner()
        assertFalse(shows(banner))
        // Closing must persist. A fresh prompt store on the same activity reports that the banner
        // is not due today.
        assertFalse(com.bralatix.healthbag.feature.surveys.MorningSurveyPromptStore(compose.activity).shouldShowToday())
    }

    @Test
    fun dashboardErrorRetries() {
        // The flag is set before the dashboard's first load completes, so the error screen is what
        // appears.
        backend.failDashboard = true
        waitFor("Не удалось загрузить главную")
        backend.failDashboard = false
        tap("Повторить")
        waitFor("Бисопролол 5 мг")

        // A day that fails to load after an empty one still shows the error and its retry.
        closeBanner()
        // In the seeded data, three days ahead is empty. Two days ahead is then loaded with
        // failures on, to check that the error replaces the empty state.
        compose.onAllNodes(hasText(LocalDate.now().plusDays(3).dayOfMonth.toString()) and hasClickAction()).onFirst().performClick()
        waitFor("На выбранный день событий нет")
        backend.failDashboard = true
        compose.onAllNodes(hasText(LocalDate.now().plusDays(2).dayOfMonth.toString()) and hasClickAction()).onFirst().performClick()
        waitFor("Повторить")
        backend.failDashboard = false
        tap("Повторить")
        waitGone("Повторить")
    }

    @Test
    fun signingOutFromTheDashboardErrorShowsLogin() {
        backend.failDashboard = true
        tap("Выйти")
        waitFor("Вход")
        // Signing out from the error state must still drop the stored session token.
        assertNull(com.bralatix.healthbag.core.security.SecureSessionStore(compose.activity).getSessionToken())
    }

    @Test
    fun signingOutFromTheProfileShowsLoginAndEndsTheSession() {
        tapTab("Профиль")
        tap("Выйти из аккаунта")
        waitFor("Вход")
        val store = com.bralatix.healthbag.core.security.SecureSessionStore(compose.activity)
        assertNull(store.getSessionToken())
        // The logout request must reach the server, not only clear local tokens.
        assertTrue("logout/" in backend.requests.joinToString())
        // Login is the only screen left: Back has nothing in the app to return to.
        assertFalse(compose.activity.onBackPressedDispatcher.hasEnabledCallbacks())
        // All sockets of the old session must close before the user signs in again.
        waitOnMain { backend.openSockets() == 0 }

        // Signing in again in the same run brings the live alerts back.
        val counted = unreadCountRequests()
        compose.onNodeWithText("Email").performTextInput(backend.email)
        compose.onNodeWithText("Пароль").performTextInput(backend.password)
        tap("Войти")
        tapTab("Уведомления")
        // The shell's and the alerts screen's refreshes must answer first, or they overwrite the push.
        waitOnMain { shows("Пора измерить давление") && unreadCountRequests() >= counted + 2 }
        settle()
        // The push is sent only once a socket is open; otherwise no connection would receive it.
        waitOnMain { backend.openSockets() >= 1 }
        backend.pushNotification("Давление выше нормы", "Измерьте ещё раз")
        waitFor("Измерьте ещё раз")
        // The two seeded unread alerts plus the pushed one make 3.
        waitFor("3")
        assertFalse(shows("Не удалось удержать realtime-подключение уведомлений"))
    }

    private fun unreadCountRequests() = backend.requests.count { it.endsWith("notifications/my/unread-count/") }

    /** Taps [date]'s cell in the month grid; days of the neighbouring months share the grid. */
    private fun tapCalendarDay(date: LocalDate) {
        val cells = compose.onAllNodes(hasText(date.dayOfMonth.toString()) and hasClickAction())
        // The grid can hold the same day number twice, once from a neighbouring month. For a day
        // of 20 or more, another month's cell with that number comes first in the grid, so the
        // last match is taken. For example, the 28th in the grid's top row belongs to the previous
        // month. For a smaller day, the first match is this month's cell.
        cells[if (date.dayOfMonth >= 20) cells.fetchSemanticsNodes().lastIndex else 0].performClick()
        settle()
    }

    @Test
    fun calendarShowsTheMonthAndTheDayAndOpensAMeasurement() {
        tapTab("Календарь")
        waitFor("Бисопролол 5 мг")
        val month = java.time.YearMonth.now()
        // The expected title is the stand-alone Russian month name with the year, first letter
        // capitalised. The arrow taps are checked against it.
        val title = { m: java.time.YearMonth -> m.format(java.time.format.DateTimeFormatter.ofPattern("LLLL, yyyy", java.util.Locale("ru"))).replaceFirstChar(Char::uppercase) }
        tap("Артериальное давление")
        waitFor("Добавить измерение")
        // Back leaves the measurement screen for the calendar, where the month arrows are.
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        tap("›")
        waitFor(title(month.plusMonths(1)))
        tap("‹")
        waitFor(title(month))
    }

    @Test
    fun bookingAConsultationPutsItIntoTheCalendar() {
        tapTab("Календарь")
        waitFor("Бисопролол 5 мг")
        val tomorrow = LocalDate.now().plusDays(1)
        // The next month opens on its first day, which is tomorrow at the end of a month.
        if (tomorrow.month != LocalDate.now().month) tap("›") else tapCalendarDay(tomorrow)
        waitFor("Аспирин 100 мг")
        tap("Запланировать консультацию")
        // Booking takes the 09:00 slot. After confirming, the consultation shows next to the day's
        // medication.
        tap("09:00")
        tap("Подтвердить запись")
        waitFor("Консультация куратора")
        waitFor("Аспирин 100 мг")
    }

    @Test
    fun chatLoadsHistorySendsAndReceivesMessages() {
        tapTab("Чат")
        waitFor("Здравствуйте! Как вы себя чувствуете?")
        compose.onNodeWithText("Сообщение").performTextInput("Давление 120/80")
        tap("Отправить")
        waitFor("Давление 120/80")
        assertTrue("Давление 120/80" in backend.chatTexts())
        // The curator message is pushed only after at least two sockets are open, so it is
        // delivered rather than dropped.
        waitOnMain { backend.openSockets() >= 2 }
        // Sent from a server three hours ahead of the device: the label shows the device's time.
        val now = OffsetDateTime.now()
        // This is the same instant shifted three hours. For a device at 10:00 +00:00, sent is
        // 13:00 +03:00, so "13:00" must not appear on screen.
        val sent = now.withOffsetSameInstant(ZoneOffset.ofTotalSeconds(now.offset.totalSeconds + 3 * 3600))
        backend.pushCuratorMessage("Отлично, продолжайте", sent)
        waitFor("Отлично, продолжайте")
        assertFalse(shows(sent.format(DateTimeFormatter.ofPattern("HH:mm"))))
    }

    @Test
    fun alertsMarkReadAndAPushedNotificationReachesListBadgeAndSystemTray() {
        // Granting the permission lets the app post the pushed alert to the system tray.
        shadowOf(compose.activity.application).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS)
        tapTab("Уведомления")
        // The alerts screen refreshes on opening; a tap before that refresh ends would be overwritten by it.
        waitOnMain { shows("Пора измерить давление") && unreadCountRequests() >= 2 }
        settle()
        tap("Пора измерить давление")
        // Marking one alert read drops the badge from 2 to 1. The push below raises it back to 2.
        waitFor("1")
        waitOnMain { backend.openSockets() >= 1 }
        backend.pushNotification("Давление выше нормы", "Измерьте ещё раз")
        waitFor("Измерьте ещё раз")
        waitFor("2")

        val tray = shadowOf(compose.activity.applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        waitOnMain { tray.allNotifications.isNotEmpty() }
        val posted = tray.allNotifications.single()
        // The tray notification's pending intent must carry the open_alerts extra that routes to
        // the alerts screen.
        val intent = shadowOf(posted.contentIntent).savedIntent
        assertTrue(intent.getBooleanExtra("open_alerts", false))
        tapTab("Главная")
        compose.runOnUiThread {
            // The intent is delivered through reflection on onNewIntent, as the system would
            // deliver it on a notification tap. The alerts screen must then open even though the
            // home tab is showing.
            MainActivity::class.java.getDeclaredMethod("onNewIntent", Intent::class.java).apply { isAccessible = true }.invoke(compose.activity, intent)
        }
        waitFor("Измерьте ещё раз")
    }

    @Test
    fun profileOpensEachSection() {
        tapTab("Профиль")
        waitFor("Анна Смирнова")
        // substring is used because the birth date appears inside a longer text.
        waitFor("12.04.1980", substring = true)
        listOf(
            "Рекомендации и инструкции врача" to "Меньше соли",
            "Текущее заболевание" to "Постинфарктный кардиосклероз",
            "Медицинский анамнез" to "Вы курите?",
            "Мои данные" to "+7 900 000-00-07",
            "Подключенные устройства" to "Тонометр BP2A",
            "Мои родственники" to "Игорь Смирнов",
        ).forEach { (card, content) ->
            tap(card)
            // Each card opens a screen whose expected content is checked, then the back arrow
            // returns to the profile for the next card.
            waitFor(content)
            tap("←")
        }
        tap("Как проводить измерения")
        tap("Скачать «Как измерять давление»")
        val downloads = shadowOf(compose.activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager)
        // The guide is handed to the system DownloadManager, and exactly one request must be
        // enqueued.
        assertEquals(1, downloads.requestCount)
    }

    @Test
    fun contactsFallBackToTheProfileWhenTheEndpointIsMissing() {
        // With the contacts endpoint off, the relatives list must still be built from profile
        // data.
        backend.contactsEndpoint = false
        tapTab("Профиль")
        tap("Мои родственники")
        waitFor("Игорь Смирнов")
    }

    @Test
    fun surveyRunsStepByStepToItsResult() {
        tapTab("Профиль")
        tap("Опросы")
        tap("Открыть")
        tap("Начать")
        tap("Хорошо")
        tap("Далее")
        tap("Ничего")
        tap("Завершить опрос")
        // The chosen answers must lead to this result text, shown after the last step.
        waitFor("Состояние хорошее")
    }

    @Test
    fun measurementsOverviewOpensAGroupWithChartHistoryAndPastSession() {
        tapTab("Профиль")
        tap("Мои измерения")
        tap("Артериальное давление")
        waitFor("145/92 мм рт. ст.")
        // The week period shows the last-measurement heading. Tapping the session opens its
        // details, which carry a close button.
        tap("Неделя")
        waitFor("Последнее измерение")
        tap("145/92 мм рт. ст.")
        waitFor("Закрыть")
    }
}
