/*
 * Binds the lesson rows for both lesson adaptors, which supply the list and decide through
 * onRowClick what a tap does. Text colours come from PrefManager at bind time, so a newly saved
 * theme shows once rows are rebound.
 */
package com.obvomex.ObvoMex.ecourse.ui.adaptors

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.obvomex.ObvoMex.R
import com.obvomex.ObvoMex.ecourse.model.Available_Courses
import com.obvomex.ObvoMex.ecourse.util.PrefManager

/** Lesson rows (item_course_lesson): "Lesson N", the title and, if [showStatus], whether completed. */
abstract class LessonRowAdaptor(private val context: Context, private val showStatus: Boolean) :
    RecyclerView.Adapter<LessonRowAdaptor.Holder>() {
    protected var lessons: List<Available_Courses.Result.Course.Lessons> = emptyList()

    class Holder(view: View) : RecyclerView.ViewHolder(view)

    abstract fun onRowClick(position: Int, lesson: Available_Courses.Result.Course.Lessons)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(context).inflate(R.layout.item_course_lesson, parent, false))

    override fun getItemCount() = lessons.size

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val lesson = lessons[position]
        val row = holder.itemView
        row.findViewById<TextView>(R.id.tvLessonNo).apply {
            // Numbered by position, so the first row reads "Lesson 1" whatever the lesson's id.
            text = "Lesson ${position + 1}"
            // parseColor throws on a malformed colour; PrefManager's defaults supply one before
            // any theme is saved.
            setTextColor(Color.parseColor(PrefManager.subTextColor))
        }
        row.findViewById<TextView>(R.id.tvLessonTitle).apply {
            text = lesson.title
            setTextColor(Color.parseColor(PrefManager.textColor))
        }
        row.findViewById<TextView>(R.id.tvLessonStatus).apply {
            visibility = if (showStatus) View.VISIBLE else View.GONE
            text = if (lesson.is_completed) "Completed" else "Not completed"
        }
        // The position and lesson are captured at bind time; notifyDataSetChanged rebinds every
        // row, keeping them current.
        row.setOnClickListener { onRowClick(position, lesson) }
    }
}
