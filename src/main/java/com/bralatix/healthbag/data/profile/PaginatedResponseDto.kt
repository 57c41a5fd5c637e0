/*
 * Wraps one page of decoded results with its count; each defaults to zero or empty when absent.
 */
package com.bralatix.healthbag.data.profile

import kotlinx.serialization.Serializable

@Serializable
data class PaginatedResponseDto<T>(
    val count: Int = 0,
    val results: List<T> = emptyList(),
)
