package com.bralatix.healthbag

// Written by hand: there is no Gradle build to generate it.
object BuildConfig {
    const val DEBUG = true
}
