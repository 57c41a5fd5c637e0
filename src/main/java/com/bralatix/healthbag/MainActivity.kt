/*
 * Starts the app. It builds one AppContainer, shows the navigation graph inside the theme, and
 * asks for notification permission on Android 13 and newer. The launch intent and every later
 * intent pass through handleIntent, so each open_alerts tap raises the counter the graph receives.
 */
package com.bralatix.healthbag

import android.Manifest
import android.content.Intent
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.mutableIntStateOf
import com.bralatix.healthbag.core.app.AppContainer
import com.bralatix.healthbag.core.navigation.AppNavGraph
import com.bralatix.healthbag.core.ui.theme.HealthBagTheme

class MainActivity : ComponentActivity() {
    // Counts the system notifications tapped with open_alerts; each one opens the alerts tab.
    private val openAlertsRequest = mutableIntStateOf(0)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // Runs before setContent, so a launch from a notification already has a count of 1 at the
        // first composition.
        handleIntent(intent)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Registered inside onCreate, as the activity result API requires, and the grant
            // result is ignored.
            registerForActivityResult(ActivityResultContracts.RequestPermission()) { }
                .launch(Manifest.permission.POST_NOTIFICATIONS)
        }
        val appContainer = AppContainer(applicationContext)
        setContent {
            HealthBagTheme {
                AppNavGraph(appContainer, openAlertsRequest = openAlertsRequest.intValue)
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleIntent(intent)
    }

    private fun handleIntent(intent: Intent?) {
        if (intent?.getBooleanExtra("open_alerts", false) == true) openAlertsRequest.intValue++
    }
}
