package com.obvomex.ObvoMex.ecourse.api

/**
 * What the Android build generates for ApiClient: DEBUG is true only in a debug build, and t_key
 * is the build's API key, sent when sign-in stored none.
 */
object BuildConfig {
    @JvmField
    var DEBUG = false
    const val t_key = "ecourse-build-key"
}
