package com.obvomex.ObvoMex.utils

object StringUtils {
    /** True for null, empty or whitespace-only text. */
    fun isBlank(text: String?) = text.isNullOrBlank()
}
