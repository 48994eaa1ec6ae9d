/*
 * Holds course theming: display labels, color strings, per-type content icon values and a maximum
 * assignment file size.
 */
package com.obvomex.ObvoMex.ecourse.model

/**
 * The four color fields use their hex defaults only when omitted; they are nullable, so callers
 * may still pass null.
 */
data class ThemeInfo(
        val course_title: String,
        val available_course_name: String,
        val instructor_name: String,
        val lesson_name: String,
        val my_course_name: String,
        val steps_name: String,
        val text_color: String? = "#ffffff",
        val sub_text_color: String? = "#ffffff",
        val course_title_color: String? = "#ffffff",
        val box_bg_color: String? = "#000000",

        val video_icon: String,
        val quiz_icon: String,
        val article_icon: String,
        val audio_icon: String,
        val assignment_icon: String,
        val assign_max_file_size: Int

)
