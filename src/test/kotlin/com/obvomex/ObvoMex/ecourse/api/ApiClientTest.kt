/*
 * The header test adds a final OkHttp interceptor that records the outgoing request and answers
 * 200 itself, so ApiClient's own interceptors run but nothing reaches the network. Values saved in
 * SharedPreferences and the BuildConfig.DEBUG flag are changed between calls to show where each
 * header comes from. The second test seeds CourseServer and checks both the decoded replies and
 * the request log of several apiService calls.
 */
package com.obvomex.ObvoMex.ecourse.api

import com.obvomex.ObvoMex.AppDelegate
import com.obvomex.ObvoMex.ecourse.model.StepIDObj
import kotlinx.coroutines.runBlocking
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.CourseServer

@RunWith(RobolectricTestRunner::class)
class ApiClientTest {

    /**
     * commit() writes the preferences synchronously, so the very next sent() already sees the new
     * values.
     */
    private fun store(vararg kv: Pair<String, String>) = AppDelegate.getAppContext().getSharedPreferences(Prefs.NAME, 0)
        .edit().apply { kv.forEach { (k, v) -> putString(k, v) } }.commit()

    /** The T-AuthToken, T-APIKey, Authorization and X-API-KEY headers ApiClient sends. */
    private fun sent(): List<String?> {
        var seen: Request? = null
        // newBuilder keeps httpClient's interceptors, and this one is added after them. It
        // therefore sees the request only after they have set the headers, and because it never
        // calls proceed, no network call is made.
        val client = ApiClient.httpClient.newBuilder().addInterceptor { chain ->
            seen = chain.request()
            Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1).code(200).message("OK")
                .body("{}".toResponseBody()).build()
        }.build()
        // Authorization and X-API-KEY are set by the caller; since the test expects both to come
        // back null in every case, ApiClient's interceptors are expected to remove them.
        client.newCall(Request.Builder().url(CourseServer.start()).header("Authorization", "a").header("X-API-KEY", "k").build())
            .execute().close()
        return listOf("T-AuthToken", "T-APIKey", "Authorization", "X-API-KEY").map { seen!!.header(it) }
    }

    @Test
    fun headersComeFromLoginInfoOrBuildKeyOrDebugPrefs() {
        // With nothing saved yet, T-APIKey comes from BuildConfig.t_key.
        assertEquals(listOf(Constants.tAppId, BuildConfig.t_key, null, null), sent())
        store("tLoginAuthInfo" to "abc:xyz", "authorization" to "auth-1", "t_key" to "key-1")
        // Once login info "abc:xyz" is saved, T-APIKey becomes "abc", the part before the colon,
        // while T-AuthToken stays the app id.
        assertEquals(listOf(Constants.tAppId, "abc", null, null), sent())
        // DEBUG is shared state, so it is reset in the finally block to keep other tests
        // unaffected.
        BuildConfig.DEBUG = true
        try {
            // In debug builds, both headers are taken from the saved "authorization" and "t_key"
            // values.
            assertEquals(listOf("auth-1", "key-1", null, null), sent())
        } finally {
            BuildConfig.DEBUG = false
        }
    }

    @Test
    fun callsNoScreenMakesReachTheServerAndDecode() = runBlocking {
        // seed() restores the state and clears the request log, so the log compared below starts
        // empty.
        CourseServer.seed()
        val api = ApiClient.apiService
        val got = listOf(
            api.getMyCourses("started", "home", 1).body()!!.courses!![0].title,
            api.getCheckCourseStatus("301").execute().body()!!.completed_lesson,
            api.getLessonsDetails(31, "tok").body()!!.total_steps,
            api.getCourseCategories("tok").body()!!.result[1].name,
            api.getCategoryWiseCourse("tok", 1, 2, "").body()!!.courses!![0].title,
            api.getAvailableCourses("tok", 1, null, "song").body()!!.result[0].courses!![0].id,
            api.getLessonsStepDetails(501).body()!![0].resume_duration,
            api.setLessonStepOnTamm(StepIDObj(503, 332)).body()!!.id,
            api.submitQuizAnswer(101, null, 81, 812, 9, "quiz").body()!!.message,
        )
        // "Correct answer" follows from CourseServer comparing the selected option 812 with
        // question 81's correct_option_id.
        assertEquals(listOf("Home Recording Essentials", 1, 2, "Performance", "Stage Presence Masterclass", 1, 212, 605,
            "Correct answer"), got)
        // Each call logs exactly one request. Retrofit leaves out null parameters, so
        // getAvailableCourses sends no category_id, and submitQuizAnswer's null second argument
        // adds no form field.
        assertEquals(listOf(
            "GET v3/user_courses?type=started&search=home&page=1",
            "GET v3/user_courses/301",
            "GET v3/lessons/31?oauth_token=tok",
            "GET v3/course_categories?oauth_token=tok",
            "GET v3/courses?oauth_token=tok&page=1&category_id=2&search=",
            "GET v3/courses?oauth_token=tok&page=1&search=song",
            "GET v3/lesson_steps?course_lesson_id=501",
            """POST v3/lesson_steps {"course_lesson_id":503,"step_id":332}""",
            "POST v3/quiz_answers quiz_answer[feed_id]=101&quiz_answer[question_id]=81&quiz_answer[selected_option_id]=812" +
                "&quiz_answer[content_id]=9&quiz_answer[content_type]=quiz",
        ), CourseServer.takeRequests().map { "$it" })
    }
}
