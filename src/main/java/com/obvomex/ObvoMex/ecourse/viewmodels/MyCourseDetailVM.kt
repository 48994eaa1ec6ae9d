/*
 * Loads an enrolled course and the user's lessons in it, starts the course and records lesson
 * entries, each request run through CourseCallVM.launchCall. getCourseLessonDetails chains two
 * requests: the course by courseId, then the lessons by userCourseId. The second runs only after
 * the first has succeeded, so both IDs must be set beforehand. Results are cached in the temp
 * fields and also posted to the LiveData for observers.
 */
package com.obvomex.ObvoMex.ecourse.viewmodels

import androidx.lifecycle.MutableLiveData
import com.google.gson.JsonObject
import com.obvomex.ObvoMex.api.model.response.GroupItem
import com.obvomex.ObvoMex.ecourse.api.ApiClient
import com.obvomex.ObvoMex.ecourse.api.Prefs
import com.obvomex.ObvoMex.ecourse.model.Available_Courses
import com.obvomex.ObvoMex.ecourse.model.LessonIDObj
import com.obvomex.ObvoMex.ecourse.model.MyCourseGroupItemLesson
import com.obvomex.ObvoMex.ecourse.model.ThemeInfo
import com.obvomex.ObvoMex.utils.OnResultListener

/** An enrolled course with the user's lesson progress. */
class MyCourseDetailVM : CourseCallVM() {
    var courseId: Int? = null
    var userCourseId: Int? = null
    var started = false
    var from: String? = null
    var isStartedNow = false
    var themeInfo: ThemeInfo? = null
    var tempResultCourseDetails: Available_Courses.Result.Course? = null
    var tempResultCourseLessonDetails: MyCourseGroupItemLesson? = null
    val resultCourseDetails = MutableLiveData<Available_Courses.Result.Course>()
    val resultCourseLessonsDetails = MutableLiveData<List<MyCourseGroupItemLesson.CourseLesson>>()
    val tempStarted = MutableLiveData<JsonObject>()
    val responseGroup = MutableLiveData<GroupItem>()

    /** GET v3/courses/{courseId}, then GET v3/course_lessons?user_course_id={userCourseId}. */
    fun getCourseLessonDetails() = launchCall {
        // When the course request fails, the function returns before the lesson request, so
        // resultCourseLessonsDetails keeps whatever it held before.
        val course = ApiClient.apiService.getCourseDetails(courseId, Prefs.authorization).bodyOrError()
            ?: return@launchCall
        tempResultCourseDetails = course
        themeInfo = course.theme_info
        resultCourseDetails.postValue(course)
        val lessons = ApiClient.apiService.getTAMMLessonDetail(userCourseId).bodyOrError() ?: return@launchCall
        tempResultCourseLessonDetails = lessons
        resultCourseLessonsDetails.postValue(lessons.course_lessons)
    }

    /** POST v3/user_courses/{userCourseId}/start_course. */
    fun setStartCourse() = launchCall {
        // The start reply is posted only for a 2xx reply with a body; its JSON is passed on
        // unread.
        ApiClient.apiService.setStartCourse(userCourseId).bodyOrError()?.let { tempStarted.postValue(it) }
    }

    /** No group API exists: the given group is handed on as it is. */
    fun getGroupDetails(group: GroupItem) {
        // Uses value rather than postValue, so this must be called on the main thread.
        responseGroup.value = group
    }

    /** POST v3/course_lessons, then hands the new record's "id" to [listener]. */
    fun setCourseLessonsOnTamm(courseId: Int, lessonId: Int, listener: OnResultListener<Int>) = launchCall {
        val reply = ApiClient.apiService.setCourseLessonsOnTamm(LessonIDObj(courseId, lessonId)).bodyOrError()
        // The reply must carry a numeric "id". If it is missing, the call throws inside launchCall
        // and the failure goes to errorMessage instead of the listener.
        if (reply != null) listener.onResult(reply.get("id").asInt)
    }
}
