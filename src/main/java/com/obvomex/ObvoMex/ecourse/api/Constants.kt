package com.obvomex.ObvoMex.ecourse.api

/**
 * The app id sent as T-AuthToken, and the settings that say where the course API, the assignment
 * file storage and the video-link lookup are. Each setting is a system property, read when used.
 */
object Constants {
    const val tAppId = "ecourse-android"

    val apiBaseUrl: String get() = System.getProperty("ecourse.apiUrl", "http://localhost:8080/")
    val storageUrl: String get() = System.getProperty("ecourse.storageUrl", apiBaseUrl + "storage/")
    val vimeoUrl: String get() = System.getProperty("ecourse.vimeoUrl", "https://player.vimeo.com/")
}
