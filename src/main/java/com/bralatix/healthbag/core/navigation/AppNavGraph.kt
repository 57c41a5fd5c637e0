/*
 * Builds the app's root navigation graph, mapping each route string to a screen whose view model
 * is made from dependencies held by AppContainer. Control starts at splash and moves to onboarding
 * or login, from login to onboarding, and from onboarding to the main shell. Each of those forward
 * steps pops the route it leaves, so Back cannot return to it. The BLE device picker is pushed
 * above onboarding and popped to go back. Every route shares one set of slide animations.
 */
package com.bralatix.healthbag.core.navigation

import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.bralatix.healthbag.core.app.AppContainer
import com.bralatix.healthbag.feature.auth.LoginScreen
import com.bralatix.healthbag.feature.auth.LoginViewModel
import com.bralatix.healthbag.feature.measurements.BleDevicePickerScreen
import com.bralatix.healthbag.feature.measurements.BleDevicePickerViewModel
import com.bralatix.healthbag.feature.onboarding.OnboardingScreen
import com.bralatix.healthbag.feature.onboarding.OnboardingViewModel
import com.bralatix.healthbag.feature.splash.SplashScreen
import com.bralatix.healthbag.feature.splash.SplashViewModel

// Screen transitions: new screens slide in from the right, the previous one shifts partly to the left.
private fun slideEnter(): EnterTransition =
    slideInHorizontally(tween(180)) { it / 3 }

/**
 * The outgoing screen drifts left by a quarter of its width, so on a 1080 px wide screen it ends
 * at -270 px while the new one covers it.
 */
private fun slideExit(): ExitTransition =
    slideOutHorizontally(tween(180)) { -it / 4 }

/**
 * On Back the revealed screen returns from the same quarter-width offset slideExit left it at, so
 * the two motions mirror each other.
 */
private fun slidePopEnter(): EnterTransition =
    slideInHorizontally(tween(180)) { -it / 4 }

/**
 * Reverses slideEnter: the popped screen leaves toward the same one-third offset it entered from.
 */
private fun slidePopExit(): ExitTransition =
    slideOutHorizontally(tween(180)) { it / 3 }

@Composable
fun AppNavGraph(
    appContainer: AppContainer,
    openAlertsRequest: Int = 0,
) {
    // Remembered across recompositions so every navigate and pop lambda below acts on the same
    // back stack.
    val rootNavController = rememberNavController()

    // No destination sets its own transitions, so these four lambdas apply to every route in the
    // graph.
    NavHost(
        navController = rootNavController,
        startDestination = "splash",
        enterTransition = { slideEnter() },
        exitTransition = { slideExit() },
        popEnterTransition = { slidePopEnter() },
        popExitTransition = { slidePopExit() },
    ) {
        composable("splash") {
            // The factory is only used when no SplashViewModel exists yet for this back stack
            // entry, so recomposition reuses the existing instance.
            val vm: SplashViewModel =
                viewModel(factory = SplashViewModel.factory(appContainer.authRepository))
            SplashScreen(
                viewModel = vm,
                onNavigateToOnboarding = {
                    rootNavController.navigate("onboarding") {
                        // Inclusive also removes splash itself, so pressing Back on onboarding
                        // does not replay the splash screen.
                        popUpTo("splash") { inclusive = true }
                        // Keeps a repeated callback from stacking a second onboarding entry on top
                        // of the first.
                        launchSingleTop = true
                    }
                },
                onNavigateToLogin = {
                    rootNavController.navigate("login") {
                        popUpTo("splash") { inclusive = true }
                        launchSingleTop = true
                    }
                },
            )
        }

        composable("login") {
            val vm: LoginViewModel =
                viewModel(factory = LoginViewModel.factory(appContainer.authRepository))
            LoginScreen(
                viewModel = vm,
                onSignedIn = {
                    rootNavController.navigate("onboarding") {
                        // Login is popped after sign-in, so Back from onboarding cannot lead back
                        // to the sign-in form.
                        popUpTo("login") { inclusive = true }
                        launchSingleTop = true
                    }
                },
            )
        }

        composable("onboarding") {
            val vm: OnboardingViewModel =
                viewModel(
                    factory = OnboardingViewModel.factory(
                        appContainer.onboardingRepository,
                        appContainer.preferredBleDeviceStore,
                    )
                )
            OnboardingScreen(
                viewModel = vm,
                onComplete = {
                    rootNavController.navigate("main") {
                        popUpTo("onboarding") { inclusive = true }
                        launchSingleTop = true
                    }
                },
                onPickBleDevice = {
                    rootNavController.navigate("onboarding/ble-devices") {
                        // Nothing is popped here, so onboarding and its view model stay underneath
                        // while the picker is open. Both view models are built with
                        // appContainer.preferredBleDeviceStore.
                        launchSingleTop = true
                    }
                },
                onSignIn = {
                    rootNavController.navigate("login") {
                        popUpTo(0) { inclusive = true }
                        launchSingleTop = true
                    }
                },
            )
        }

        composable("onboarding/ble-devices") {
            val vm: BleDevicePickerViewModel =
                viewModel(
                    factory = BleDevicePickerViewModel.factory(
                        appContainer.bleDeviceScanner,
                        appContainer.preferredBleDeviceStore,
                    )
                )
            BleDevicePickerScreen(
                viewModel = vm,
                onBack = { rootNavController.popBackStack() },
            )
        }

        composable("main") {
            // Each dependency is passed separately instead of the whole container.
            // openAlertsRequest is forwarded unchanged from this function's caller, which passes 0
            // when it gives no value.
            MainShell(
                authRepository = appContainer.authRepository,
                profileRepository = appContainer.profileRepository,
                dashboardRepository = appContainer.dashboardRepository,
                calendarRepository = appContainer.calendarRepository,
                questionnaireRepository = appContainer.questionnaireRepository,
                notificationCenter = appContainer.notificationCenter,
                chatRepository = appContainer.chatRepository,
                measurementRepository = appContainer.measurementRepository,
                measurementCaptureGateway = appContainer.measurementCaptureGateway,
                bleDeviceScanner = appContainer.bleDeviceScanner,
                preferredBleDeviceStore = appContainer.preferredBleDeviceStore,
                openAlertsRequest = openAlertsRequest,
                onLogout = {
                    rootNavController.navigate("login") {
                        // Uses the same pop and single-top options as onboarding's sign-in path,
                        // so both ways of reaching login leave the back stack in the same state.
                        popUpTo(0) { inclusive = true }
                        launchSingleTop = true
                    }
                },
            )
        }
    }
}
