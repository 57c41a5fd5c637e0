/*
 * Describes one education material decoded from JSON. Only id and title are required; a missing
 * sort_order decodes as 0, and the other fields decode as null.
 */
package com.bralatix.healthbag.data.profile

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class EducationMaterialDto(
    val id: Int,
    val title: String,
    val description: String? = null,
    @SerialName("file_url") val fileUrl: String? = null,
    @SerialName("sort_order") val sortOrder: Int = 0,
    val progress: EducationProgressDto? = null,
)
