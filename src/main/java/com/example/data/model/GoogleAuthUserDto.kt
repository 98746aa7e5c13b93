/*
 * Holds the email, name, picture and logged_in values from JSON, each nullable and null by
 * default, and is annotated for Moshi adapter generation.
 */
package com.example.data.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class GoogleAuthUserDto(
    @Json(name = "email") val email: String? = null,
    @Json(name = "name") val name: String? = null,
    @Json(name = "picture") val picture: String? = null,
    @Json(name = "logged_in") val loggedIn: Boolean? = null
)
