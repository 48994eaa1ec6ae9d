package com.obvomex.ObvoMex.ecourse.model

/** Body of POST v3/course_lessons, which creates the user's record of a lesson. */
data class LessonIDObj(val course_id: Int, val lesson_id: Int)
