package com.obvomex.ObvoMex.ecourse.model

/** The user's record of a lesson step. */
data class ResumeCompleteRes(
    val id: Int,
    val step_id: Int,
    val resumed: Int,
    val resume_duration: Int?,
    val is_completed: Int,
    val assignment_url: String?,
    val completed_at: String?,
)
