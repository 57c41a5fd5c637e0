/*
 * Describes one ICD-10 code record for kotlinx.serialization decoding.
 */
package com.bralatix.healthbag.data.profile

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Absent description and parent_code keys decode to null, and an absent is_active key decodes to
 * true.
 */
@Serializable
data class Icd10Dto(
    val id: Int,
    val code: String,
    val title: String,
    val description: String? = null,
    @SerialName("parent_code") val parentCode: String? = null,
    @SerialName("is_active") val isActive: Boolean = true,
)
