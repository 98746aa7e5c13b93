/*
 * Holds a trial account's details decoded from JSON by Moshi, with each snake_case key mapped to a
 * camelCase property.
 */
package com.example.data.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Moshi generates this adapter at build time. Every property is a nullable String defaulting to
 * null, so a key missing from the JSON leaves that property null instead of failing the parse.
 */
@JsonClass(generateAdapter = true)
data class TrialAccountDetails(
    @Json(name = "host") val host: String? = null,
    @Json(name = "domain") val domain: String? = null,
    @Json(name = "dedicated_domain") val dedicatedDomain: String? = null,
    @Json(name = "username") val username: String? = null,
    @Json(name = "password") val password: String? = null,
    @Json(name = "dropbear") val dropbear: String? = null,
    @Json(name = "sslh") val sslh: String? = null,
    @Json(name = "ws_http") val wsHttp: String? = null,
    @Json(name = "ws_tls") val wsTls: String? = null,
    @Json(name = "hc_sni") val hcSni: String? = null,
    @Json(name = "hc_payload_ws") val hcPayloadWs: String? = null,
    @Json(name = "exp") val exp: String? = null,
    @Json(name = "type") val type: String? = null
)
