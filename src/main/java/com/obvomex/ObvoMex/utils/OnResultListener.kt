package com.obvomex.ObvoMex.utils

/** Receives the result of an asynchronous call. */
interface OnResultListener<T> {
    fun onResult(data: T)
}
