/*
 * Fixed catalogue of survey entries, each pairing an underscore code with a hyphenated path
 * segment and Russian display texts.
 */
package com.bralatix.healthbag.feature.profile.model

object ProfileSurveyLinks {
    /**
     * Code and path segment are separate literals, so changing one does not change the other.
     */
    val shortSprr = ProfileSurveyLink(
        code = "short_sprr",
        title = "Краткий СППР",
        subtitle = "Экспресс-оценка состояния",
        description = "Быстрый скрининг состояния здоровья и факторов образа жизни.",
        pathSegment = "short-sprr"
    )

    val fullSprr = ProfileSurveyLink(
        code = "full_sprr",
        title = "Полный СППР",
        subtitle = "Подробный опрос состояния здоровья",
        description = "Расширенный сценарий с более детальным профилем результата.",
        pathSegment = "full-sprr"
    )

    val manualSurvey = ProfileSurveyLink(
        code = "daily_manual",
        title = "Произвольный опрос",
        subtitle = "Самостоятельная фиксация состояния",
        description = "Подходит, когда пользователь сам хочет зафиксировать текущее состояние и жалобы.",
        pathSegment = "daily-manual"
    )

    val morningSleepSurvey = ProfileSurveyLink(
        code = "daily_morning",
        title = "Оценка сна",
        subtitle = "Утренний короткий опрос",
        description = "Короткий утренний сценарий для оценки качества сна и самочувствия после пробуждения.",
        pathSegment = "daily-morning"
    )

    /**
     * Builds a new list on each call with shortSprr, fullSprr and manualSurvey in that order;
     * morningSleepSurvey is not included.
     */
    fun profileSurveys(): List<ProfileSurveyLink> = listOf(
        shortSprr,
        fullSprr,
        manualSurvey
    )
}
