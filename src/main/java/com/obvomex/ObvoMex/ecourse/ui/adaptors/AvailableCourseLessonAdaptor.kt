/*
 * Shows a course's lessons without completion status; taps report the lesson id, not the row
 * position.
 */
package com.obvomex.ObvoMex.ecourse.ui.adaptors

import android.content.Context
import com.obvomex.ObvoMex.ecourse.model.Available_Courses
import com.obvomex.ObvoMex.ecourse.ui.listener.ItemClickListener

/** Lesson preview rows; a tap hands the lesson id to onLessonClick. */
class AvailableCourseLessonAdaptor(context: Context, private val listener: ItemClickListener) :
    LessonRowAdaptor(context, false) {

    /**
     * Keeps the given list itself, not a copy, and redraws every row.
     */
    fun setCourseCategories(list: List<Available_Courses.Result.Course.Lessons>) {
        lessons = list
        notifyDataSetChanged()
    }

    override fun onRowClick(position: Int, lesson: Available_Courses.Result.Course.Lessons) =
        listener.onLessonClick(lesson.id)
}
