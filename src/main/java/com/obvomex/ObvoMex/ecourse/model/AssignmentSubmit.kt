package com.obvomex.ObvoMex.ecourse.model

/** Body of POST v3/assignments; the keys match SubmittedAssign. */
data class AssignmentSubmit(
    val lesson_step_id: Int?,
    val submitted_text: String,
    val file_file_name: String?,
    val file_content_type: String?,
    val file_file_size: String?,
    val file_url: String?,
)
