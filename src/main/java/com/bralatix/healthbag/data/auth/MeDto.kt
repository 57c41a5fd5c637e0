/*
 * Serializable record holding a single required integer id.
 */
package com.bralatix.healthbag.data.auth

import kotlinx.serialization.Serializable

@Serializable
data class MeDto(
    val id: Int,
)
