package com.obvomex.ObvoMex.ecourse.model

import com.obvomex.ObvoMex.api.model.response.GroupItem

/** Reply of v3/course_lessons: the course's discussion group and the user's lesson records. */
data class MyCourseGroupItemLesson(val forum_group: GroupItem?, val course_lessons: List<CourseLesson>) {
    data class CourseLesson(
        val id: Int,
        val lesson_id: Int,
        val user_course_id: Int,
        val feed_id: Int,
        val completed_at: String?,
        val completed_steps: Int,
    )
}
