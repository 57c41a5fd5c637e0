/*
 * Route strings for navigation. Pattern constants hold brace placeholders, and the three builder
 * functions fill them in to make concrete routes.
 */
package com.bralatix.healthbag.core.navigation

object AppDestinations {
    const val SPLASH = "splash"
    const val LOGIN = "login"
    const val ONBOARDING = "onboarding"

    const val DASHBOARD = "dashboard"
    const val CHAT = "chat"
    const val CALENDAR = "calendar"

    const val ALERTS = "alerts"
    const val PROFILE = "profile"


    const val PROFILE_MEASUREMENT_GUIDE = "profile/measurement_guide"
    /**
     * measurementDetails builds routes for this pattern, so the two must stay in step.
     */
    const val MEASUREMENT_DETAILS_PATTERN =
        "measurement-details/{groupId}/{primaryMetricId}"

    const val PROFILE_CONTACTS = "profile/contacts"

    const val PROFILE_PERSONAL_DATA = "profile/personal_data"

    const val PROFILE_RECOMMENDATIONS = "profile/recommendations"
    const val PROFILE_ANAMNESIS = "profile/anamnesis"
    const val PROFILE_CURRENT_DISEASE = "profile/current_disease"

    const val PROFILE_MEASUREMENTS = "profile/measurements"
    const val BLE_DEVICES = "measurements/ble-devices"

    /**
     * surveyIntro fills entryPoint verbatim.
     */
    const val SURVEY_INTRO_PATTERN =
        "surveys/intro/{entryPoint}"

    /**
     * surveyRun fills questionnaireCode verbatim.
     */
    const val SURVEY_RUN_PATTERN =
        "surveys/run/{questionnaireCode}"

    const val PROFILE_SURVEYS = "profile/surveys"

    const val MAIN = "main"
    const val PROFILE_DEVICES = "profile/devices"

    const val ONBOARDING_BLE_DEVICES =
        "onboarding/ble-devices"

    /**
     * For example, groupId 3 and primaryMetricId 7 give "measurement-details/3/7".
     */
    fun measurementDetails(
        groupId: Int,
        primaryMetricId: Int
    ): String {
        return "measurement-details/$groupId/$primaryMetricId"
    }

    /**
     * The result must match SURVEY_INTRO_PATTERN's path.
     */
    fun surveyIntro(entryPoint: String): String {
        return "surveys/intro/$entryPoint"
    }

    /**
     * The result must match SURVEY_RUN_PATTERN's path.
     */
    fun surveyRun(questionnaireCode: String): String {
        return "surveys/run/$questionnaireCode"
    }
}
