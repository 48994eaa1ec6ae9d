/*
 * Loads one course by courseId and enrols the user in it, each request run through
 * CourseCallVM.launchCall so that loading and errorMessage follow it. getCourseDetails caches the
 * course in tempResultCourseDetails and its theme in themeInfo before posting it.
 * setUserCourseEnroll reads that cache, so it sends nothing until a details load has succeeded.
 */
package com.obvomex.ObvoMex.ecourse.viewmodels

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.obvomex.ObvoMex.ecourse.api.ApiClient
import com.obvomex.ObvoMex.ecourse.api.Prefs
import com.obvomex.ObvoMex.ecourse.model.Available_Courses
import com.obvomex.ObvoMex.ecourse.model.ThemeInfo

/** A course the user may enrol in, and the enrolment. */
class AvailableCourseDetailVM : CourseCallVM() {
    var courseId: Int? = null
    var enrollClick = false
    var tempResultCourseDetails: Available_Courses.Result.Course? = null
    var themeInfo: ThemeInfo? = null
    val resultCourseDetails = MutableLiveData<Available_Courses.Result.Course>()
    private val resultEnrollCourseDetails = MutableLiveData<Available_Courses.Result.Course>()

    /**
     * Read-only view of the enrolment result. Only setUserCourseEnroll posts to it, and only when
     * the reply is a 2xx with a body.
     */
    fun getResultEnrollCourseDetails(): LiveData<Available_Courses.Result.Course> = resultEnrollCourseDetails

    /** GET v3/courses/{courseId}. */
    fun getCourseDetails() = launchCall {
        // A null course leaves the cache and the LiveData untouched. That happens on a non-2xx
        // reply, already reported through errorMessage by bodyOrError, or on an empty body.
        val course = ApiClient.apiService.getCourseDetails(courseId, Prefs.authorization).bodyOrError()
        if (course != null) {
            tempResultCourseDetails = course
            themeInfo = course.theme_info
            resultCourseDetails.postValue(course)
        }
    }

    /** POST v3/user_courses for the loaded course. */
    fun setUserCourseEnroll() {
        // Returns before any request when no course is cached, so loading never changes and no
        // error is posted.
        val course = tempResultCourseDetails ?: return
        launchCall {
            val reply = ApiClient.apiService.setUserCourseEnroll(
                course.community_id, course.feed_id, course.id, null, course.start_date, course.title
            ).bodyOrError()
            if (reply != null) resultEnrollCourseDetails.postValue(reply)
        }
    }
}
