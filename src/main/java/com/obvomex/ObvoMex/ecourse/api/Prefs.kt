package com.obvomex.ObvoMex.ecourse.api

import android.content.Context
import com.obvomex.ObvoMex.AppDelegate

/**
 * What sign-in stores for the API client, read from the "session" shared preferences where
 * AppSession also finds the user and the client settings. A missing value reads as "".
 */
object Prefs {
    const val NAME = "session"

    private fun get(key: String): String = AppDelegate.getAppContext()
        .getSharedPreferences(NAME, Context.MODE_PRIVATE).getString(key, "") ?: ""

    val tLoginAuthInfo: String get() = get("tLoginAuthInfo")
    val authorization: String get() = get("authorization")
    val t_key: String get() = get("t_key")
}
