/*
 * Result of a quiz answer: its id, correctness and optional message.
 */
package com.obvomex.ObvoMex.ecourse.model

data class SubmitQuizAnswer(val id: Int, val is_correct: Boolean, val message: String?)
