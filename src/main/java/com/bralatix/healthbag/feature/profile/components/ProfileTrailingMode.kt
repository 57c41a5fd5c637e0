/*
 * Names the two trailing modes, a chevron or a custom icon.
 */
package com.bralatix.healthbag.feature.profile.components

enum class ProfileTrailingMode {
    CHEVRON,
    CUSTOM_ICON
}
