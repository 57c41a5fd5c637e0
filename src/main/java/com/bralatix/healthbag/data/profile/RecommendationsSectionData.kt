/*
 * Groups recommendations with the current rehab case, which may be null.
 */
package com.bralatix.healthbag.data.profile

data class RecommendationsSectionData(
    val currentRehabCase: RehabCaseDto?,
    val recommendations: List<RecommendationDto>
)
