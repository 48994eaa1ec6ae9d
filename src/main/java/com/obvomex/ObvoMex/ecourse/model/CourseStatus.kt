package com.obvomex.ObvoMex.ecourse.model

/** A user course as v3/user_courses/{id} returns it. */
data class CourseStatus(
    val id: Int,
    val course_id: Int,
    val started: Boolean,
    val completed_lesson: Int,
)
