/*
 * Logs a message as an error under the tag "ObvoMex".
 */
package com.obvomex.ObvoMex.utils.logs

import android.util.Log

object AndroidLogger {
    fun logException(message: String?) {
        Log.e("ObvoMex", message ?: "exception")
    }
}
