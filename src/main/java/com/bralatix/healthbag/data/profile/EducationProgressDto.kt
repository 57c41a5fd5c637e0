/*
 * Carries opened and viewed flags, their timestamps, a completion percent and a note, mapped to
 * snake_case JSON keys by kotlinx.serialization.
 */
package com.bralatix.healthbag.data.profile

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so JSON missing any key still decodes; timestamps stay unparsed
 * strings and completionPercent is not range-checked.
 */
@Serializable
data class EducationProgressDto(
    @SerialName("is_opened") val isOpened: Boolean = false,
    @SerialName("is_viewed") val isViewed: Boolean = false,
    @SerialName("opened_at") val openedAt: String? = null,
    @SerialName("viewed_at") val viewedAt: String? = null,
    @SerialName("completion_percent") val completionPercent: Int = 0,
    val note: String? = null
)
