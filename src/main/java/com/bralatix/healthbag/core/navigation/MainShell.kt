/*
 * Builds the signed-in app shell: a Scaffold whose bottom bar has five tabs, over a NavHost that
 * maps string routes to screens. Each screen gets its view model from a factory fed with the
 * repositories passed in here. The current back-stack entry decides three things: which tab is
 * highlighted, whether the bar is shown, and whether the morning survey banner overlays the
 * dashboard. The one NotificationCenter is shared throughout: it is initialized on first
 * composition, its unread count feeds the alerts badge, it backs the alerts view model, and it is
 * stopped on sign-out. Tab switches pop back to the start destination and save each tab's own
 * stack.
 */
package com.bralatix.healthbag.core.navigation

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Apps
import androidx.compose.material.icons.outlined.CalendarMonth
import androidx.compose.material.icons.outlined.ChatBubbleOutline
import androidx.compose.material.icons.outlined.NotificationsNone
import androidx.compose.material.icons.outlined.PersonOutline
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.bralatix.healthbag.core.ui.components.HBBottomBar
import com.bralatix.healthbag.data.auth.AuthRepository
import com.bralatix.healthbag.data.calendar.CalendarRepository
import com.bralatix.healthbag.data.chat.ChatRepository
import com.bralatix.healthbag.data.dashboard.DashboardRepository
import com.bralatix.healthbag.data.measurements.MeasurementCaptureGateway
import com.bralatix.healthbag.data.measurements.MeasurementRepository
import com.bralatix.healthbag.data.measurements.ble.BleDeviceScanner
import com.bralatix.healthbag.data.measurements.ble.PreferredBleDeviceStore
import com.bralatix.healthbag.data.notifications.NotificationCenter
import com.bralatix.healthbag.data.profile.ProfileRepository
import com.bralatix.healthbag.data.questionnaires.QuestionnaireRepository
import com.bralatix.healthbag.feature.alerts.AlertsScreen
import com.bralatix.healthbag.feature.alerts.AlertsViewModel
import com.bralatix.healthbag.feature.calendar.CalendarRoute
import com.bralatix.healthbag.feature.calendar.CalendarViewModel
import com.bralatix.healthbag.feature.chat.ChatRoute
import com.bralatix.healthbag.feature.chat.ChatViewModel
import com.bralatix.healthbag.feature.dashboard.DashboardScreen
import com.bralatix.healthbag.feature.dashboard.DashboardViewModel
import com.bralatix.healthbag.feature.measurements.BleDevicePickerScreen
import com.bralatix.healthbag.feature.measurements.BleDevicePickerViewModel
import com.bralatix.healthbag.feature.measurements.MeasurementDetailsRoute
import com.bralatix.healthbag.feature.measurements.MeasurementDetailsViewModel
import com.bralatix.healthbag.feature.measurements.MeasurementsOverviewScreen
import com.bralatix.healthbag.feature.measurements.MeasurementsOverviewViewModel
import com.bralatix.healthbag.feature.profile.ProfileScreen
import com.bralatix.healthbag.feature.profile.ProfileSection
import com.bralatix.healthbag.feature.profile.ProfileSectionScreen
import com.bralatix.healthbag.feature.profile.ProfileSectionViewModel
import com.bralatix.healthbag.feature.profile.ProfileViewModel
import com.bralatix.healthbag.feature.surveys.InAppSurveyBanner
import com.bralatix.healthbag.feature.surveys.MorningSurveyPromptStore
import com.bralatix.healthbag.feature.surveys.SurveyCatalogScreen
import com.bralatix.healthbag.feature.surveys.SurveyIntroScreen
import com.bralatix.healthbag.feature.surveys.SurveyRunScreen
import com.bralatix.healthbag.feature.surveys.SurveyRunViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Every dependency is only handed on to view model factories or callbacks. A factory runs only
 * when the destination's back-stack entry has no view model yet, so later recompositions with new
 * arguments do not reach existing view models.
 */
@Composable
fun MainShell(
    authRepository: AuthRepository,
    profileRepository: ProfileRepository,
    dashboardRepository: DashboardRepository,
    calendarRepository: CalendarRepository,
    questionnaireRepository: QuestionnaireRepository,
    notificationCenter: NotificationCenter,
    chatRepository: ChatRepository,
    measurementRepository: MeasurementRepository,
    measurementCaptureGateway: MeasurementCaptureGateway,
    bleDeviceScanner: BleDeviceScanner,
    preferredBleDeviceStore: PreferredBleDeviceStore,
    onLogout: () -> Unit,
    // Grows each time a system notification asks to open the alerts tab.
    openAlertsRequest: Int = 0,
) {
    // All route changes, tab clicks, notification requests and in-screen links go through this one
    // controller, remembered across recompositions.
    val navController = rememberNavController()
    // The scope is tied to this composition, so a sign-out coroutine still running when MainShell
    // leaves composition is cancelled.
    val scope = rememberCoroutineScope()
    // Every sign-out ends with the notification socket stopped before login is shown. The
    // dashboard's view model ends the session itself; the profile's action ends it here.
    val endSession: () -> Unit = {
        notificationCenter.stop()
        onLogout()
    }
    // Used only by the profile screen. It runs logout and then endSession in that order on the
    // main dispatcher, so the socket stop and onLogout always happen on the main thread and only
    // after logout returns.
    val signOut: () -> Unit = {
        scope.launch(Dispatchers.Main) {
            authRepository.logout()
            endSession()
        }
    }
    // collectAsState() with no initial value reads a StateFlow. Each new value recomposes the
    // shell, but only a change in unreadCount rebuilds the tab list.
    val state = notificationCenter.state.collectAsState().value

    // Keyed on Unit, so initialization runs once each time MainShell enters composition. The empty
    // onDispose means leaving composition does not stop the center; only endSession does.
    DisposableEffect(Unit) {
        notificationCenter.ensureInitialized()
        onDispose { }
    }

    // Keyed on the unread count, so the list is rebuilt only when the badge changes. For example,
    // a count going from 2 to 3 yields a new list whose alerts item has badgeCount 3, while other
    // state updates reuse the old list.
    val items = remember(state.unreadCount) {
        listOf(
            BottomNavItem("profile", "Профиль", Icons.Outlined.PersonOutline),
            BottomNavItem("calendar", "Календарь", Icons.Outlined.CalendarMonth),
            BottomNavItem("dashboard", "Главная", Icons.Outlined.Apps),
            BottomNavItem(
                route = "alerts",
                title = "Уведомления",
                icon = Icons.Outlined.NotificationsNone,
                badgeCount = state.unreadCount
            ),
            BottomNavItem("chat", "Чат", Icons.Outlined.ChatBubbleOutline)
        )
    }

    val context = LocalContext.current
    // A new store is created only if the context instance changes.
    val surveyPromptStore = remember(context) { MorningSurveyPromptStore(context) }
    // rememberSaveable keeps the flag across configuration changes, so a dismissed banner stays
    // hidden after rotation. shouldShowToday is asked only when there is no saved value, not again
    // while the shell stays alive.
    var showMorningSurveyBanner by rememberSaveable { mutableStateOf(surveyPromptStore.shouldShowToday()) }

    // Delegated state, so every push or pop recomposes the shell and re-derives the routes below.
    val backStackEntry by navController.currentBackStackEntryAsState()
    // This is the route pattern with its placeholders, not the filled-in values, which is why the
    // matches below use strings like "surveys/run/{questionnaireCode}".
    val currentRoute = backStackEntry?.destination?.route
    // Read directly rather than observed; it is refreshed because each back-stack change already
    // recomposes through backStackEntry.
    val previousRoute = navController.previousBackStackEntry?.destination?.route
    // Nested destinations highlight the bottom-bar tab they belong to.
    val selectedRoute = when (currentRoute) {
        // Before the graph has an entry, no tab is highlighted. Measurement details take the tab
        // of the screen below them: opened from "profile/measurements" it highlights profile, from
        // "calendar" it highlights calendar, and from anything else, such as the dashboard, it
        // highlights dashboard. Tab routes fall through to themselves, so "chat" stays "chat".
        null -> null
        "surveys/run/{questionnaireCode}" -> "dashboard"
        "surveys/intro/{entryPoint}" -> "dashboard"
        "profile/measurements" -> "profile"
        "profile/recommendations" -> "profile"
        "profile/current_disease" -> "profile"
        "profile/anamnesis" -> "profile"
        "profile/surveys" -> "profile"
        "profile/measurement_guide" -> "profile"
        "profile/personal_data" -> "profile"
        "profile/devices" -> "profile"
        "profile/contacts" -> "profile"
        "measurement-details/{groupId}/{primaryMetricId}" -> when (previousRoute) {
            "profile/measurements" -> "profile"
            "calendar" -> "calendar"
            else -> "dashboard"
        }
        "measurements/ble-devices" -> "dashboard"
        else -> currentRoute
    }
    val density = LocalDensity.current
    // A bottom IME inset above zero means the keyboard is open. Reading it here recomposes the
    // shell as the inset changes.
    val isImeVisible = WindowInsets.ime.getBottom(density) > 0
    // In chat the bar is dropped while typing, so the content's bottom edge is not lifted by the
    // bar's height.
    val isChatImeMode = currentRoute == "chat" && isImeVisible
    val isSurveyFullscreen = currentRoute == "surveys/run/{questionnaireCode}"
    // When the bar is hidden, contentBottomPadding becomes 0 dp and the content reaches the bottom
    // edge.
    val showBottomBar = !isSurveyFullscreen && !isChatImeMode

    // Keyed on the counter, so each increase relaunches the effect. The default 0 is skipped, so
    // the first composition does not jump to alerts.
    LaunchedEffect(openAlertsRequest) {
        if (openAlertsRequest > 0) {
            navController.navigate("alerts") {
                // Clears everything above the dashboard, saving that stack, then opens alerts.
                // Unlike a tab click, restoreState is not set, so alerts does not get its saved
                // stack back.
                popUpTo(navController.graph.findStartDestination().id) { saveState = true }
                launchSingleTop = true
            }
        }
    }

    // Zero content insets mean innerPadding carries only the bottom bar's height. Screens and the
    // banner handle the status bar themselves, which is why the banner applies statusBarsPadding.
    Scaffold(
        modifier = Modifier.fillMaxSize(),
        bottomBar = {
            if (showBottomBar) {
                HBBottomBar(
                    items = items,
                    currentRoute = selectedRoute,
                    onItemClick = { route ->
                        navController.navigate(route) {
                            // The back stack holds the dashboard plus at most one tab's stack, so
                            // Back from any tab returns to the dashboard. The tab being left has
                            // its nested screens saved.
                            popUpTo(navController.graph.findStartDestination().id) { saveState = true }
                            launchSingleTop = true
                            // Restores the target tab's saved stack. For example, leaving profile
                            // while on "profile/anamnesis" and tapping profile again shows
                            // anamnesis.
                            restoreState = true
                        }
                    }
                )
            }
        },
        contentWindowInsets = WindowInsets(0, 0, 0, 0)
    ) { innerPadding ->
        val contentBottomPadding = if (showBottomBar) innerPadding.calculateBottomPadding() else 0.dp
        // A Box, so the survey banner can be drawn on top of the NavHost instead of taking layout
        // space.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(
                    bottom = contentBottomPadding
                )
        ) {
            // The "dashboard" start destination is what findStartDestination resolves to in the
            // tab and alerts navigation above.
            NavHost(
                navController = navController,
                startDestination = "dashboard",
                modifier = Modifier.fillMaxSize()
            ) {
                composable("dashboard") {
                    // The view model is scoped to this back-stack entry, so it survives
                    // recomposition and tab switches that save state, and it is cleared when the
                    // entry is popped.
                    val vm: DashboardViewModel = viewModel(
                        factory = DashboardViewModel.factory(authRepository, dashboardRepository)
                    )
                    // The navigate reference is remembered so the screen receives the same lambda
                    // instance across recompositions. Through it, the dashboard can push any raw
                    // route string.
                    DashboardScreen(
                        vm,
                        endSession,
                        remember(navController) { navController::navigate }
                    )
                }
            composable("profile") {
                val vm: ProfileViewModel = viewModel(
                    factory = ProfileViewModel.factory(profileRepository)
                )
                // Profile gets signOut, which calls logout before endSession.
                ProfileScreen(
                    vm,
                    remember(navController) { navController::navigate },
                    signOut
                )
            }
            // Every profile section uses the same view model class with a different
            // ProfileSection. Each route has its own back-stack entry, so each gets its own
            // instance.
            composable("profile/recommendations") {
                val vm: ProfileSectionViewModel = viewModel(
                    factory = ProfileSectionViewModel.factory(profileRepository, ProfileSection.RECOMMENDATIONS)
                )
                ProfileSectionScreen(
                    viewModel = vm,
                    onBack = { navController.popBackStack() }
                )
            }
            composable("profile/current_disease") {
                val vm: ProfileSectionViewModel = viewModel(
                    factory = ProfileSectionViewModel.factory(profileRepository, ProfileSection.CURRENT_DISEASE)
                )
                ProfileSectionScreen(
                    viewModel = vm,
                    onBack = { navController.popBackStack() }
                )
            }
            composable("profile/anamnesis") {
                val vm: ProfileSectionViewModel = viewModel(
                    factory = ProfileSectionViewModel.factory(profileRepository, ProfileSection.ANAMNESIS)
                )
                ProfileSectionScreen(
                    viewModel = vm,
                    onBack = { navController.popBackStack() }
                )
            }
            // The catalog passes a survey's code as the intro entry point. launchSingleTop stops a
            // second identical intro from stacking on top of the first.
            composable("profile/surveys") {
                SurveyCatalogScreen(
                    onBack = { navController.popBackStack() },
                    onOpenSurvey = { code ->
                        navController.navigate(AppDestinations.surveyIntro(code)) { launchSingleTop = true }
                    }
                )
            }
            // Details are pushed without launchSingleTop, so each tap adds an entry. Because
            // details sit on top of "profile/measurements", the profile tab stays highlighted.
            composable("profile/measurements") {
                val vm: MeasurementsOverviewViewModel = viewModel(
                    factory = MeasurementsOverviewViewModel.factory(measurementRepository)
                )
                MeasurementsOverviewScreen(
                    viewModel = vm,
                    onBack = { navController.popBackStack() },
                    onOpenMeasurement = { groupId, metricId ->
                        navController.navigate(AppDestinations.measurementDetails(groupId, metricId))
                    }
                )
            }
            composable("profile/measurement_guide") {
                val vm: ProfileSectionViewModel = viewModel(
                    factory = ProfileSectionViewModel.factory(profileRepository, ProfileSection.MEASUREMENT_GUIDE)
                )
                ProfileSectionScreen(
                    viewModel = vm,
                    onBack = { navController.popBackStack() }
                )
            }
            composable("profile/personal_data") {
                val vm: ProfileSectionViewModel = viewModel(
                    factory = ProfileSectionViewModel.factory(profileRepository, ProfileSection.PERSONAL_DATA)
                )
                ProfileSectionScreen(
                    viewModel = vm,
                    onBack = { navController.popBackStack() }
                )
            }
            composable("profile/devices") {
                val vm: ProfileSectionViewModel = viewModel(
                    factory = ProfileSectionViewModel.factory(profileRepository, ProfileSection.DEVICES)
                )
                ProfileSectionScreen(
                    viewModel = vm,
                    onBack = { navController.popBackStack() }
                )
            }
            composable("profile/contacts") {
                val vm: ProfileSectionViewModel = viewModel(
                    factory = ProfileSectionViewModel.factory(profileRepository, ProfileSection.CONTACTS)
                )
                ProfileSectionScreen(
                    viewModel = vm,
                    onBack = { navController.popBackStack() }
                )
            }
            // A missing argument becomes an empty entry point through orEmpty.
            composable(
                route = "surveys/intro/{entryPoint}",
                arguments = listOf(navArgument("entryPoint") { type = NavType.StringType })
            ) { entry ->
                val entryPoint = entry.arguments?.getString("entryPoint").orEmpty()
                // Only "morning_sleep" is translated, to "short_health"; any other entry point is
                // used as the questionnaire code unchanged.
                SurveyIntroScreen(
                    entryPoint = entryPoint,
                    onBack = { navController.popBackStack() },
                    onStartSurvey = {
                        val questionnaireCode = when (entryPoint) {
                            "morning_sleep" -> "short_health"
                            else -> entryPoint
                        }
                        navController.navigate(AppDestinations.surveyRun(questionnaireCode)) { launchSingleTop = true }
                    }
                )
            }
            // While this route is current, the shell hides the bottom bar and treats the survey as
            // fullscreen.
            composable(
                route = "surveys/run/{questionnaireCode}",
                arguments = listOf(navArgument("questionnaireCode") { type = NavType.StringType })
            ) { entry ->
                val questionnaireCode = entry.arguments?.getString("questionnaireCode").orEmpty().ifBlank { "short_health" }
                // A missing or blank code falls back to "short_health" before it reaches the
                // factory, so the view model always gets a non-blank code.
                val vm: SurveyRunViewModel = viewModel(
                    factory = SurveyRunViewModel.factory(questionnaireRepository, questionnaireCode)
                )
                SurveyRunScreen(
                    viewModel = vm,
                    onBack = { navController.popBackStack() }
                )
            }
            // Calendar events open details only when both ids are present; if either is null the
            // tap does nothing.
            composable("calendar") {
                val vm: CalendarViewModel = viewModel(
                    factory = CalendarViewModel.factory(calendarRepository)
                )
                CalendarRoute(
                    viewModel = vm,
                    onOpenMeasurementDetails = { groupId, metricId ->
                        if (groupId != null && metricId != null) {
                            // With "calendar" as the previous route, the calendar tab stays
                            // highlighted on the details screen.
                            navController.navigate(AppDestinations.measurementDetails(groupId, metricId))
                        }
                    }
                )
            }
            // The alerts view model gets the same NotificationCenter instance that supplies the
            // badge count.
            composable("alerts") {
                val vm: AlertsViewModel = viewModel(
                    factory = AlertsViewModel.factory(notificationCenter)
                )
                AlertsScreen(viewModel = vm)
            }
            // On this route the bottom bar is hidden whenever the keyboard is open.
            composable("chat") {
                val vm: ChatViewModel = viewModel(
                    factory = ChatViewModel.factory(chatRepository)
                )
                ChatRoute(viewModel = vm)
            }
            // The picker always highlights the dashboard tab, whatever screen opened it. It
            // receives the same preferredBleDeviceStore instance as the details view model.
            composable("measurements/ble-devices") {
                val vm: BleDevicePickerViewModel = viewModel(
                    factory = BleDevicePickerViewModel.factory(bleDeviceScanner, preferredBleDeviceStore)
                )
                BleDevicePickerScreen(
                    viewModel = vm,
                    onBack = { navController.popBackStack() }
                )
            }
            composable(
                route = "measurement-details/{groupId}/{primaryMetricId}",
                arguments = listOf(
                    navArgument("groupId") { type = NavType.IntType },
                    navArgument("primaryMetricId") { type = NavType.IntType }
                )
            ) { entry ->
                val groupId = entry.arguments?.getInt("groupId") ?: 0
                // Both ids are declared IntType. The elvis fallback to 0 applies only when the
                // arguments bundle itself is null.
                val primaryMetricId = entry.arguments?.getInt("primaryMetricId") ?: 0
                // Keyed by back-stack entry, so two details entries on the stack have separate
                // view models, each built with its own ids.
                val vm: MeasurementDetailsViewModel = viewModel(
                    factory = MeasurementDetailsViewModel.factory(
                        groupId = groupId,
                        primaryMetricId = primaryMetricId,
                        repository = measurementRepository,
                        captureGateway = measurementCaptureGateway,
                        preferredBleDeviceStore = preferredBleDeviceStore
                    )
                )
                    // The BLE picker is pushed on top of details, so Back from the picker returns
                    // to the same details entry.
                    MeasurementDetailsRoute(
                        viewModel = vm,
                        onBack = { navController.popBackStack() },
                        onOpenBleDevices = { navController.navigate("measurements/ble-devices") }
                    )
                }
            }

            // The banner is drawn only while the dashboard itself is current. On other routes the
            // flag is kept, so the banner reappears on returning until it is dismissed.
            if (showMorningSurveyBanner && currentRoute == "dashboard") {
                // Both actions record the dismissal for today before clearing the flag. Opening
                // also starts the intro with "morning_sleep", which the intro maps to the
                // "short_health" questionnaire.
                InAppSurveyBanner(
                    title = "Доброе утро! Как вам спалось?",
                    subtitle = "Нажмите, чтобы открыть утренний опрос.",
                    onOpen = {
                        surveyPromptStore.dismissForToday()
                        showMorningSurveyBanner = false
                        navController.navigate(AppDestinations.surveyIntro("morning_sleep")) {
                            // Prevents stacking a second intro if it is already on top.
                            launchSingleTop = true
                        }
                    },
                    onClose = {
                        surveyPromptStore.dismissForToday()
                        showMorningSurveyBanner = false
                    },
                    modifier = Modifier
                        .align(Alignment.TopCenter)
                        .statusBarsPadding()
                        .padding(horizontal = 16.dp, vertical = 10.dp)
                )
            }
        }
    }
}
