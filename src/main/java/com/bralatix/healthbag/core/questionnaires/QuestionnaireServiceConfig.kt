/*
 * Supplies the hosts and fixed query values for the questionnaire flow; the URL getters call
 * BuildConfig.hostUrl on each access.
 */
package com.bralatix.healthbag.core.questionnaires

import com.bralatix.healthbag.BuildConfig

object QuestionnaireServiceConfig {
    val ENTRY_BASE_URL: String get() = BuildConfig.hostUrl("https://portal.example")
    val API_BASE_URL: String get() = BuildConfig.hostUrl("https://backend.example/api/v1/questionnaire-catalog/runtime/")
    val APP_VERSION: String
        get() = "0.2.0"
    const val PLATFORM: String = "android"
    const val SOURCE: String = "mobile"

    /**
     * The code extended_health maps to full-assessment and any other code maps to assessment. The
     * base URL's trailing slash is trimmed so the path joins with exactly one slash.
     */
    fun assessmentUrl(questionnaireCode: String): String {
        val path = if (questionnaireCode == "extended_health") {
            "full-assessment"
        } else {
            "assessment"
        }
        return "${ENTRY_BASE_URL.trimEnd('/')}/$path?source=$SOURCE&platform=$PLATFORM&app_version=$APP_VERSION"
    }
}
