package com.obvomex.ObvoMex.ecourse.model

/** Body of POST v3/lesson_steps, which creates the user's record of a step. */
data class StepIDObj(val course_lesson_id: Int, val step_id: Int)
