package com.obvomex.ObvoMex.ecourse.viewmodels

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import retrofit2.Response

/** Loading and error state shared by the course view models. */
abstract class CourseCallVM : ViewModel() {
    val errorMessage = MutableLiveData<String>()
    val loading = MutableLiveData<Boolean>()

    /** Runs [block] in viewModelScope with loading true meanwhile; an exception posts errorMessage. */
    protected fun launchCall(block: suspend () -> Unit) {
        viewModelScope.launch {
            loading.postValue(true)
            try {
                block()
            } catch (e: Exception) {
                errorMessage.postValue(e.message ?: e.toString())
            }
            loading.postValue(false)
        }
    }

    /** The body of a 2xx reply; any other reply posts errorMessage and gives null. */
    protected fun <T> Response<T>.bodyOrError(): T? {
        if (isSuccessful) return body()
        errorMessage.postValue("Request failed: ${code()} ${message()}")
        return null
    }
}
