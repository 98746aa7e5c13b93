/*
 * Holds the four string fields of an IP lookup reply; each is nullable and stays null when its key
 * is missing.
 */
package com.example.data.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class IpCheckResponse(
    @Json(name = "query") val query: String? = null,
    @Json(name = "country") val country: String? = null,
    @Json(name = "isp") val isp: String? = null,
    @Json(name = "city") val city: String? = null
)
