/*
 * Server reply to a trial creation request. Every field is nullable and defaults to null, so
 * missing keys leave fields empty; account nests the TrialAccountDetails object.
 */
package com.example.data.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class TrialCreateResponse(
    @Json(name = "status") val status: String? = null,
    @Json(name = "message") val message: String? = null,
    @Json(name = "protocol") val protocol: String? = null,
    @Json(name = "remaining_quota") val remainingQuota: Int? = null,
    @Json(name = "account") val account: TrialAccountDetails? = null
)
