package com.example.data.api

/**
 * A wrapper for the result of an API call.
 */
sealed class ApiResult<out T> {
    data class Success<T>(val data: T) : ApiResult<T>()
    data class Error(
        val message: String,
        val code: Int? = null,
        val cause: Throwable? = null
    ) : ApiResult<Nothing>()
    data object Loading : ApiResult<Nothing>()
}
