package com.obvomex.ObvoMex.ecourse.ui.listener

import com.obvomex.ObvoMex.ecourse.model.Available_Courses

/** Taps on course and lesson rows, handed from the adaptors to their screen. */
interface ItemClickListener {
    fun onCourseClick(position: Int)
    fun onItemClick(position: Int)
    fun onLessonClick(lessonId: Int)
    fun onItemClickAllAvailableCourses(category: Available_Courses.Result)
    fun onMyCourseClick(position: Int, count: Int?, isStarted: Boolean)
}
