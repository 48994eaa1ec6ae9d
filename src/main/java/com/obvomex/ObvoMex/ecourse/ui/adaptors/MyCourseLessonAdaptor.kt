package com.obvomex.ObvoMex.ecourse.ui.adaptors

import android.content.Context
import com.obvomex.ObvoMex.ecourse.model.Available_Courses
import com.obvomex.ObvoMex.ecourse.ui.listener.ItemClickListener

/** Lesson rows of a started course with their completion; a tap hands the position to onItemClick. */
class MyCourseLessonAdaptor(context: Context, private val listener: ItemClickListener) :
    LessonRowAdaptor(context, true) {

    /** [hasDisabledLessons] (some lessons filtered out) does not change the rows. */
    fun setCourseCategories(list: List<Available_Courses.Result.Course.Lessons>, hasDisabledLessons: Boolean) {
        lessons = list
        notifyDataSetChanged()
    }

    override fun onRowClick(position: Int, lesson: Available_Courses.Result.Course.Lessons) =
        listener.onItemClick(position)
}
