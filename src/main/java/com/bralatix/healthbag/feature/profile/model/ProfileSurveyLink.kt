/*
 * Plain value describing one survey entry by its code, display texts and path segment.
 */
package com.bralatix.healthbag.feature.profile.model

data class ProfileSurveyLink(
    val code: String,
    val title: String,
    val subtitle: String,
    val description: String,
    val pathSegment: String
)
