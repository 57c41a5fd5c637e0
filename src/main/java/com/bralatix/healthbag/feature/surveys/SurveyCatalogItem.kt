/*
 * Holds one survey entry's code, display text and enabled flag.
 */
package com.bralatix.healthbag.feature.surveys

data class SurveyCatalogItem(
    val code: String,
    val title: String,
    val subtitle: String,
    val enabled: Boolean,
)
