/*
 * Models the course catalogue as a tree: categories hold courses, courses hold lessons, and
 * lessons hold steps. The course, lesson and step lists are nullable, so code reading them must
 * allow a category without courses, a course without lessons or a lesson without steps.
 */
package com.obvomex.ObvoMex.ecourse.model

/**
 * Property names mirror snake_case keys; renaming one breaks name-based mapping. Fields the lesson
 * screens fill in from the user's progress are vars.
 */
data class Available_Courses(val result: List<Result>) {

    /** A course category with its courses. */
    data class Result(val id: Int, val name: String?, val courses: List<Course>?) {

        /**
         * A catalogue course; AccessControlBean.from and CourseItem read its access_control, and a
         * null there makes CourseItem answer 0, open.
         */
        data class Course(
            val id: Int,
            val title: String,
            val caption: String?,
            val images: Images,
            val start_date: String?,
            val instructors: List<Instructors>,
            val lessons: List<Lessons>?,
            val total_lessons: Int,
            val skip_lessons: Boolean?,
            val community_id: String?,
            val feed_id: Int?,
            val theme_info: ThemeInfo?,
            val access_control: AccessControl?,
        ) {
            /**
             * Only the thumbnail's original URL is kept, and it may be null.
             */
            data class Images(val thumbnail: Thumbnail) {
                data class Thumbnail(val original_url: String?)
            }

            data class Instructors(
                val id: Int,
                val image: String?,
                val name: String?,
                val title: String?,
                val description: String?,
            )

            /**
             * How the course is unlocked: for VIP members only, for coins, or by an in-app
             * purchase (product_id).
             */
            data class AccessControl(
                val vip_only: Boolean,
                val coins: Int,
                val product_id: String?,
            )

            /**
             * The vars share their names with fields of MyCourseGroupItemLesson.CourseLesson;
             * is_completed is what LessonRowAdaptor shows as Completed or Not completed.
             */
            data class Lessons(
                val id: Int,
                val title: String?,
                val is_enabled: Boolean,
                var course_lesson_id: Int,
                var user_course_id: Int,
                var feed_id: Int,
                var completed_at: String?,
                var completed_steps: Int,
                val total_steps: Int,
                var is_completed: Boolean,
                val skip_steps: Boolean,
                val steps: List<Steps>?,
            ) {
                /**
                 * One piece of a lesson's content; lesson_step_id is the id AssignmentSubmit
                 * sends, and every field may be absent in the reply.
                 */
                data class Steps(
                    val title: String?,
                    val isComplete: Boolean?,
                    val completed_at: String?,
                    val pdf: String?,
                    val internal_content: String?,
                    val url: String?,
                    val player: Int?,
                    val lesson_step_id: Int?,
                    val submitted_assign: SubmittedAssign?,
                )
            }
        }
    }
}
