/*
 * Request body for creating a trial: email is required, while protocol and location fall back to
 * fixed defaults when omitted.
 */
package com.example.data.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class TrialCreateRequest(
    @Json(name = "customer_email") val customerEmail: String,
    @Json(name = "protocol") val protocol: String? = "SSH WebSocket",
    @Json(name = "location") val location: String? = "Singapore"
)
