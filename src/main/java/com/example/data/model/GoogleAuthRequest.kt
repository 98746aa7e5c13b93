/*
 * Carries a required email, name and Google ID plus an optional avatar URL, serialized by Moshi
 * under snake_case keys.
 */
package com.example.data.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class GoogleAuthRequest(
    @Json(name = "email") val email: String,
    @Json(name = "name") val name: String,
    @Json(name = "google_id") val googleId: String,
    @Json(name = "avatar_url") val avatarUrl: String? = null
)
