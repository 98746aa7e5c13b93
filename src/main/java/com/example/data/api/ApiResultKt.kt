/*
 * Turns failed responses and thrown exceptions into short messages for display. The JvmName keeps
 * the facade class name fixed for Java callers.
 */
@file:JvmName("ApiResultKt")

package com.example.data.api

import retrofit2.Response
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException

/**
 * Returns the trimmed error body, or a generic message with the HTTP status code if it is blank.
 */
fun <T> Response<T>.toUserFriendlyMessage(): String {
    val errorText = errorBody()?.string()?.trim()
    return if (!errorText.isNullOrBlank()) {
        errorText
    } else {
        "Server response error (${this.code()})"
    }
}

/**
 * Network exceptions are matched by type first. Otherwise the message text is searched in order,
 * so a message containing both 401 and 404 gives the session message, and a null message falls
 * through to the generic connection text.
 */
fun Throwable.toUserFriendlyMessage(): String {
    val msg = this.message ?: ""
    return when {
        this is UnknownHostException || this is ConnectException || this is SocketTimeoutException ->
            "Connection to server failed."
        msg.contains("401") -> "Session expired."
        msg.contains("404") -> "Data not found."
        msg.contains("500") -> "Server sedang mengalami gangguan."
        msg.contains("expired", ignoreCase = true) -> "Pembayaran telah kedaluwarsa."
        else -> "Connection to server failed."
    }
}
