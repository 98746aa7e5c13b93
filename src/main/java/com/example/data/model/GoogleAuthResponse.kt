/*
 * Holds four optional fields read from JSON keys of the same names, each defaulting to null, and
 * is annotated for Moshi adapter generation.
 */
package com.example.data.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class GoogleAuthResponse(
    @Json(name = "status") val status: String? = null,
    @Json(name = "user") val user: GoogleAuthUserDto? = null,
    @Json(name = "token") val token: String? = null,
    @Json(name = "message") val message: String? = null
)
