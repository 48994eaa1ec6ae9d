/*
 * Declares the Retrofit endpoints of the course API under v3: course lists and categories, lesson
 * and step lookups, enrolment and course start, step progress, and assignment and quiz submission.
 * Each method except getCheckCourseStatus is a suspend function returning Response, so callers
 * must check the HTTP status and the nullable body themselves. getCheckCourseStatus returns a Call
 * that does nothing until it is executed or enqueued. Paths resolve against the base URL given in
 * ApiClient, whose interceptor adds the auth headers.
 */
package com.obvomex.ObvoMex.ecourse.api

import com.google.gson.JsonObject
import com.obvomex.ObvoMex.ecourse.model.AssignmentSubmit
import com.obvomex.ObvoMex.ecourse.model.Available_Courses
import com.obvomex.ObvoMex.ecourse.model.CourseStatus
import com.obvomex.ObvoMex.ecourse.model.Course_Categories
import com.obvomex.ObvoMex.ecourse.model.LessonIDObj
import com.obvomex.ObvoMex.ecourse.model.MyCourseGroupItemLesson
import com.obvomex.ObvoMex.ecourse.model.ResumeCompleteRes
import com.obvomex.ObvoMex.ecourse.model.StepIDObj
import com.obvomex.ObvoMex.ecourse.model.SubmitQuizAnswer
import retrofit2.Call
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

interface ApiService {

    /**
     * Retrofit leaves a null page out of the query string. The type and search strings are always
     * sent, even when empty.
     */
    @GET("v3/user_courses")
    suspend fun getMyCourses(
        @Query(value = "type") Type: String,
        @Query("search") search: String,
        @Query(value = "page") Page: Int?
    ): Response<Available_Courses.Result>


    @GET("v3/user_courses/{id}")
    fun getCheckCourseStatus(
        @Path(value = "id") id: String?
    ): Call<CourseStatus>

    @GET("v3/lessons/{id}")
    suspend fun getLessonsDetails(
        @Path(value = "id") Id: Int?,
        @Query(value = "oauth_token") OauthToken: String
    ): Response<Available_Courses.Result.Course.Lessons>

    @GET("v3/course_categories")
    suspend fun getCourseCategories(
        @Query("oauth_token") AuthToken: String
    ): Response<Course_Categories>

    /**
     * Same request as getAvailableCourses; only the parsed body type differs, here the inner
     * Result rather than the wrapper.
     */
    @GET("v3/courses")
    suspend fun getCategoryWiseCourse(
        @Query("oauth_token") AuthToken: String,
        @Query(value = "page") Page: Int?,
        @Query(value = "category_id") Category_id: Int?,
        @Query(value = "search") search: String
    ): Response<Available_Courses.Result>

    @GET("v3/courses")
    suspend fun getAvailableCourses(
        @Query("oauth_token") AuthToken: String,
        @Query(value = "page") Page: Int?,
        @Query(value = "category_id") Category_id: Int?,
        @Query(value = "search") search: String
    ): Response<Available_Courses>

    @GET("v3/courses/{id}")
    suspend fun getCourseDetails(
        @Path(value = "id") Id: Int?,
        @Query(value = "oauth_token") OauthToken: String
    ): Response<Available_Courses.Result.Course>

    /**
     * The body is parsed as a JSON array, giving one ResumeCompleteRes per element.
     */
    @GET("v3/lesson_steps")
    suspend fun getLessonsStepDetails(
        @Query(value = "course_lesson_id") CourseLessonId: Int?
    ): Response<List<ResumeCompleteRes>>


    /**
     * Sent as a form with bracketed names, for example
     * lesson_step[resumed]=1&lesson_step[is_completed]=0. Ints go as decimal text, and a null
     * resumeDuration drops that field from the form.
     */
    @FormUrlEncoded
    @PUT("v3/lesson_steps/{id}")
    suspend fun sendResumeCompletion(
        @Path(value = "id") id: Int,
        @Field(value = "lesson_step[resumed]") resumed: Int,
        @Field(value = "lesson_step[resume_duration]") resumeDuration: Int?,
        @Field(value = "lesson_step[is_completed]") isCompleted: Int,
        @Field(value = "lesson_step[assignment_url]") assignmentUrl: String,
        @Field(value = "lesson_step[assignment_type]") assignmentType: String,
        @Field(value = "lesson_step[completed_at]") completedAt: String
    ): Response<ResumeCompleteRes>


    /**
     * course_id and title are always sent. Any null community, feed, completed-lesson or
     * start-date value is omitted from the form.
     */
    @FormUrlEncoded
    @POST("v3/user_courses")
    suspend fun setUserCourseEnroll(
        @Field(value = "user_course[community_id]") CommunityId: String?,
        @Field(value = "user_course[feed_id]") FeedId: Int?,
        @Field(value = "user_course[course_id]") CourseId: Int,
        @Field(value = "user_course[completed_lesson]") CompletedLesson: Int?,
        @Field(value = "user_course[start_date]") StartDate: String?,
        @Field(value = "user_course[title]") title: String,
    ): Response<Available_Courses.Result.Course>


    /**
     * Posts with no body, only the path id, and keeps the reply as an untyped JsonObject.
     */
    @POST("v3/user_courses/{id}/start_course")
    suspend fun setStartCourse(
        @Path(value = "id") Id: Int?
    ): Response<JsonObject>


    /**
     * The Gson converter serializes the LessonIDObj as the JSON body.
     */
    @Headers("Content-Type: application/json")
    @POST("v3/course_lessons")
    suspend fun setCourseLessonsOnTamm(
        @Body LessonIdObj: LessonIDObj?
    ): Response<JsonObject>

    @Headers("Content-Type: application/json")
    @POST("v3/lesson_steps")
    suspend fun setLessonStepOnTamm(
        @Body StepIdObj: StepIDObj?
    ): Response<ResumeCompleteRes>


    /**
     * Fetches the lessons of one user course, parsed into a single MyCourseGroupItemLesson.
     */
    @GET("v3/course_lessons")
    suspend fun getTAMMLessonDetail(
        @Query(value = "user_course_id") UserCourseId: Int?
    ): Response<MyCourseGroupItemLesson>


    /**
     * The assignment is serialized to JSON by Gson, and the reply is read as a raw JsonObject.
     */
    @Headers("Content-Type: application/json")
    @POST("v3/assignments")
    suspend fun submitAssignment(
        @Body AssignmentSubmit: AssignmentSubmit?
    ): Response<JsonObject>


    /**
     * Form fields under quiz_answer[...]. The four Int ids are always sent, while a null community
     * id is left out.
     */
    @FormUrlEncoded
    @POST("v3/quiz_answers")
    suspend fun submitQuizAnswer(
        @Field(value = "quiz_answer[feed_id]") feedId: Int,
        @Field(value = "quiz_answer[community_id]") CommunityId: String?,
        @Field(value = "quiz_answer[question_id]") QuestionId: Int,
        @Field(value = "quiz_answer[selected_option_id]") SelectedOptionId: Int,
        @Field(value = "quiz_answer[content_id]") ContentId: Int,
        @Field(value = "quiz_answer[content_type]") ContentType: String
    ): Response<SubmitQuizAnswer>
}
