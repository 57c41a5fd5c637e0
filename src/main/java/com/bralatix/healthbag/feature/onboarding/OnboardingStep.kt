/*
 * The stages of onboarding, from the initial load through devices and anamnesis to done.
 */
package com.bralatix.healthbag.feature.onboarding

enum class OnboardingStep {
    LOADING,
    DEVICES,
    ANAMNESIS,
    DONE,
}
