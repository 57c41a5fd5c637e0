/*
 * Carries a compact device model record through kotlinx.serialization JSON, mapping three
 * snake_case keys onto camelCase properties.
 */
package com.bralatix.healthbag.data.profile

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A missing is_approved key decodes as false; every other key is required.
 */
@Serializable
data class DeviceModelCompactDto(
    val id: Int,
    val vendor: String,
    @SerialName("model_name") val modelName: String,
    val kind: String,
    @SerialName("connection_type") val connectionType: String,
    @SerialName("is_approved") val isApproved: Boolean = false
)
