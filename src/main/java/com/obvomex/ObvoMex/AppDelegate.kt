/*
 * Keeps the Application from onCreate so getAppContext serves code without a Context; calling it
 * earlier throws.
 */
package com.obvomex.ObvoMex

import android.app.Application
import android.content.Context

class AppDelegate : Application() {

    override fun onCreate() {
        super.onCreate()
        instance = this
    }

    companion object {
        private lateinit var instance: AppDelegate

        @JvmStatic
        fun getAppContext(): Context = instance
    }
}
