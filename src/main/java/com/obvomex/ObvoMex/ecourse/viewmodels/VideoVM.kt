package com.obvomex.ObvoMex.ecourse.viewmodels

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.obvomex.ObvoMex.ecourse.api.ApiClient
import com.obvomex.ObvoMex.ecourse.api.Constants
import com.obvomex.ObvoMex.ecourse.model.Available_Courses
import okhttp3.Request

/** The video step: the URL to play (Vimeo links resolved) and the step's progress posts. */
class VideoVM : CourseCallVM() {
    var step: Available_Courses.Result.Course.Lessons.Steps? = null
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

    private fun put(id: Int, resumed: Int, seconds: Int?, completed: Int, url: String, at: String) = launchCall {
        ApiClient.apiService.sendResumeCompletion(id, resumed, seconds, completed, url, "video", at).bodyOrError()
    }
}
