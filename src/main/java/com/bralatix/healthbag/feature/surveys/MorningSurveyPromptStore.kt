/*
 * Stores the local date of the last dismissal in private shared preferences, so the morning survey
 * prompt stays hidden for the rest of that day.
 */
package com.bralatix.healthbag.feature.surveys

import android.content.Context
import java.time.LocalDate

class MorningSurveyPromptStore(
    context: Context,
) {
    private val prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun shouldShowToday(): Boolean {
        val today = LocalDate.now().toString()
        val dismissedDate = prefs.getString(KEY_DISMISSED_DATE, null)
        // A missing value means the prompt was never dismissed, so it shows.
        return dismissedDate != today
    }

    fun dismissForToday() {
        prefs.edit()
            .putString(KEY_DISMISSED_DATE, LocalDate.now().toString())
            .commit()
    }

    companion object {
        private const val PREFS_NAME = "healthbag_morning_survey_prompt"
        private const val KEY_DISMISSED_DATE = "dismissed_date"
    }
}
