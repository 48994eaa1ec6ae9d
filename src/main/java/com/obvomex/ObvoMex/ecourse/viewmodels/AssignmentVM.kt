package com.obvomex.ObvoMex.ecourse.viewmodels

import androidx.lifecycle.MutableLiveData
import com.obvomex.ObvoMex.ecourse.api.ApiClient
import com.obvomex.ObvoMex.ecourse.api.Constants
import com.obvomex.ObvoMex.ecourse.model.AssignmentSubmit
import com.obvomex.ObvoMex.ecourse.model.Available_Courses
import java.io.File
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.Request
import okhttp3.RequestBody
import okio.BufferedSink
import okio.source

/**
 * The assignment step: uploads the file to the storage URL, records the assignment
 * (v3/assignments), then the step's completion (v3/lesson_steps/{id}).
 */
class AssignmentVM : CourseCallVM() {
    var step: Available_Courses.Result.Course.Lessons.Steps? = null
    /** Upload progress in percent. */
    val uploadProgress = MutableLiveData<Int>()
    val uploadedURL = MutableLiveData<String>()
    var tempUploadedURL: String? = null
    /** Posts the assignments reply's message once the assignment is recorded. */
    val assignmentSubmitted = MutableLiveData<String>()
    val submitAssignmentMessage = MutableLiveData<String>()
    private var mimeType: String? = null
    private var message: String = ""

    /** PUT {storageUrl}{name} with the file's bytes; the reply's "url" goes to uploadedURL. */
    fun uploadFileOnAws(path: String?, name: String?, mimeType: String?) {
        this.mimeType = mimeType
        loading.value = true
        val request = Request.Builder().url(Constants.storageUrl + name)
            .put(ProgressBody(File(path ?: ""), mimeType?.toMediaTypeOrNull())).build()
        enqueueJson(request, { json ->
            tempUploadedURL = json.get("url").asString
            loading.postValue(false)
            uploadedURL.postValue(tempUploadedURL)
        }, {
            loading.postValue(false)
            errorMessage.postValue(it)
        })
    }

    /** POST v3/assignments with the uploaded file's URL; keeps the reply's message. */
    fun submitAssignment(text: String, fileName: String?, fileExtension: String?, fileSize: String?) = launchCall {
        val body = AssignmentSubmit(step?.lesson_step_id, text, fileName, fileExtension, fileSize, tempUploadedURL)
        val reply = ApiClient.apiService.submitAssignment(body).bodyOrError() ?: return@launchCall
        message = reply.get("message")?.takeIf { !it.isJsonNull }?.asString ?: ""
        assignmentSubmitted.postValue(message)
    }

    /** Marks the step completed with the assignment's URL and type; then posts the kept message. */
    fun sendPostResumeCompletion(url: String) {
        val id = step?.lesson_step_id ?: return
        launchCall {
            ApiClient.apiService.sendResumeCompletion(id, 1, null, 1, url, mimeType ?: "", isoNow()).bodyOrError()
                ?.let { submitAssignmentMessage.postValue(message) }
        }
    }

    /** The file's bytes, posting the percent written to uploadProgress. */
    private inner class ProgressBody(private val file: File, private val type: MediaType?) : RequestBody() {
        override fun contentType() = type
        override fun contentLength() = file.length()
        override fun writeTo(sink: BufferedSink) {
            val total = file.length().coerceAtLeast(1)
            var done = 0L
            file.source().use { src ->
                while (true) {
                    val read = src.read(sink.buffer, 8192)
                    if (read == -1L) break
                    done += read
                    sink.flush()
                    uploadProgress.postValue((done * 100 / total).toInt())
                }
            }
        }
    }
}
