package com.obvomex.ObvoMex.ecourse.viewmodels

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.obvomex.ObvoMex.ecourse.api.ApiClient
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.launch
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Request
import retrofit2.Response

/** Now as ISO-8601 UTC, e.g. "2027-01-15T09:00:00.000Z", for lesson_step[completed_at]. */
internal fun isoNow(): String = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
    .apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date())

/**
 * Enqueues [request] on ApiClient.httpClient (its dispatcher counts the call at once); a 2xx
 * reply's JSON goes to [onJson], any failure's message to [onError], both on OkHttp's thread.
 */
internal fun enqueueJson(request: Request, onJson: (JsonObject) -> Unit, onError: (String) -> Unit) {
    ApiClient.httpClient.newCall(request).enqueue(object : Callback {
        override fun onFailure(call: Call, e: IOException) = onError(e.message ?: "Network error")
        override fun onResponse(call: Call, response: okhttp3.Response) = try {
            response.use {
                if (!it.isSuccessful) throw IOException("Error " + it.code)
                onJson(JsonParser.parseString(it.body!!.string()).asJsonObject)
            }
        } catch (e: Exception) {
            onError(e.message ?: "Bad reply")
        }
    })
}

/** Loading and error state shared by the course view models. */
abstract class CourseCallVM : ViewModel() {
    val errorMessage = MutableLiveData<String>()
    val loading = MutableLiveData<Boolean>()

    /** Runs [block] in viewModelScope with loading true meanwhile; an exception posts errorMessage. */
    protected fun launchCall(block: suspend () -> Unit) {
        viewModelScope.launch {
            loading.postValue(true)
            try {
                block()
            } catch (e: Exception) {
                errorMessage.postValue(e.message ?: e.toString())
            }
            loading.postValue(false)
        }
    }

    /** The body of a 2xx reply; any other reply posts errorMessage and gives null. */
    protected fun <T> Response<T>.bodyOrError(): T? {
        if (isSuccessful) return body()
        errorMessage.postValue("Request failed: ${code()} ${message()}")
        return null
    }
}
