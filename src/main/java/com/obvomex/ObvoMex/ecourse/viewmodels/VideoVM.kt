package com.obvomex.ObvoMex.ecourse.viewmodels

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.obvomex.ObvoMex.ecourse.api.ApiClient
import com.obvomex.ObvoMex.ecourse.api.Constants
import com.obvomex.ObvoMex.ecourse.model.Available_Courses
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.launch
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Request
import okhttp3.Response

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
        override fun onResponse(call: Call, response: Response) = try {
            response.use {
                if (!it.isSuccessful) throw IOException("Error " + it.code)
                onJson(JsonParser.parseString(it.body!!.string()).asJsonObject)
            }
        } catch (e: Exception) {
            onError(e.message ?: "Bad reply")
        }
    })
}

/** The video step: the URL to play (Vimeo links resolved) and the step's progress posts. */
class VideoVM : ViewModel() {
    var step: Available_Courses.Result.Course.Lessons.Steps? = null
    val errorMessage = MutableLiveData<String>()
    private val _videoUrl = MutableLiveData<String>()
    val videoUrl: LiveData<String> get() = _videoUrl

    /**
     * A "vimeo.com" link with an all-digit path segment is looked up at
     * {vimeoUrl}video/{id}/config: hls's default cdn url, else progressive[0].url.
     * Any other URL is posted as it is.
     */
    fun checkIsVimeoURL(url: String) {
        val id = if (url.contains("vimeo.com"))
            url.substringBefore('?').split('/').lastOrNull { it.isNotEmpty() && it.all(Char::isDigit) } else null
        if (id == null) {
            _videoUrl.value = url
            return
        }
        val request = Request.Builder().url(Constants.vimeoUrl + "video/$id/config").build()
        enqueueJson(request, { json ->
            val files = json.getAsJsonObject("request").getAsJsonObject("files")
            val hls = files.getAsJsonObject("hls")
            _videoUrl.postValue(if (hls != null)
                hls.getAsJsonObject("cdns").getAsJsonObject(hls.get("default_cdn").asString).get("url").asString
            else files.getAsJsonArray("progressive")[0].asJsonObject.get("url").asString)
        }, { errorMessage.postValue(it) })
    }

    /** Marks the opened step: an opened video counts as resumed and completed. */
    fun sendPostResumeCompletion() {
        val id = step?.lesson_step_id ?: return
        put(id, 1, null, 1, "null", isoNow())
    }

    /** The IVS seek bar's post: position in seconds; completed_at only when completed is 1. */
    fun sendPostResumeCompletion(stepId: Int, seconds: Int, resumed: Int, completed: Int, url: String) {
        put(stepId, resumed, seconds, completed, url, if (completed == 1) isoNow() else "")
    }

    private fun put(id: Int, resumed: Int, seconds: Int?, completed: Int, url: String, at: String) {
        viewModelScope.launch {
            try {
                val res = ApiClient.apiService.sendResumeCompletion(id, resumed, seconds, completed, url, "video", at)
                if (!res.isSuccessful) errorMessage.postValue("Error " + res.code())
            } catch (e: Exception) {
                errorMessage.postValue(e.message ?: "Network error")
            }
        }
    }
}
