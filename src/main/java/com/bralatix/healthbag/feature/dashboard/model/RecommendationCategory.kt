/*
 * Lists the seven categories a DashboardEventUi's recommendationCategory can take.
 */
package com.bralatix.healthbag.feature.dashboard.model

enum class RecommendationCategory { Medication, Measurement, Lifestyle, Nutrition, Exercise, Visit, Other }
