/*
 * Maps one account object from JSON. Each property is bound to the key in its @Json name and
 * defaults to null when that key is absent. port is Any?, so either a number or a string binds to
 * it.
 */
package com.example.data.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class OrderAccountDto(
    @Json(name = "server") val server: String? = null,
    @Json(name = "host") val host: String? = null,
    @Json(name = "port") val port: Any? = null,
    @Json(name = "username") val username: String? = null,
    @Json(name = "password") val password: String? = null,
    @Json(name = "protocol") val protocol: String? = null,
    @Json(name = "location") val location: String? = null,
    @Json(name = "sni") val sni: String? = null,
    @Json(name = "payload") val payload: String? = null,
    @Json(name = "v2ray_link") val v2rayLink: String? = null,
    @Json(name = "vmess") val vmess: String? = null,
    @Json(name = "exp") val exp: String? = null,
    @Json(name = "expiry") val expiry: String? = null
)
