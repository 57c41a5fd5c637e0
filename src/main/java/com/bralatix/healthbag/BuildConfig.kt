/*
 * Holds the debug flag and a helper that, at run time, replaces the scheme and host of a server
 * URL with the value of a JVM property.
 */
package com.bralatix.healthbag

// Written by hand: there is no Gradle build to generate it.
object BuildConfig {
    const val DEBUG = true

    /**
     * Run-time setting: the JVM property `healthbag.host` (e.g. `https://localhost:8443`) takes the
     * place of the scheme and host of every server URL the code names; without it the URL stays.
     */
    fun hostUrl(url: String): String {
        val host = System.getProperty("healthbag.host")?.trimEnd('/') ?: return url
        return host + url.substringAfter("://").dropWhile { it != '/' }
    }
}
