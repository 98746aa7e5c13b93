/*
 * Models a JSON reply with status, count, message and MyAccountItem entries, all defaulting to
 * null.
 */
package com.example.data.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class MyAccountsResponse(
    @Json(name = "status") val status: String? = null,
    @Json(name = "count") val count: Int? = null,
    @Json(name = "accounts") val accounts: List<MyAccountItem>? = null,
    @Json(name = "message") val message: String? = null
)
