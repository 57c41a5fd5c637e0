/*
 * Models one care team member for kotlinx serialization; only id and full name are required.
 */
package com.bralatix.healthbag.data.profile

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CareTeamMemberDto(
    val id: Int,
    @SerialName("full_name") val fullName: String,
    val role: String? = null,
    val phone: String? = null,
    val email: String? = null
)
