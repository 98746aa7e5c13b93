/*
 * Holds one server location read from JSON, with every field a nullable string that defaults to
 * null when its key is absent.
 */
package com.example.data.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ServerLocationDto(
    @Json(name = "city") val city: String? = null,
    @Json(name = "country") val country: String? = null,
    @Json(name = "flag") val flag: String? = null,
    @Json(name = "ping") val ping: String? = null,
    @Json(name = "status") val status: String? = null
)
