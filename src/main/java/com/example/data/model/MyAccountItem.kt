/*
 * Maps one account record from JSON using snake_case keys such as order_id and v2ray_link, and
 * every field is null when its key is absent.
 */
package com.example.data.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class MyAccountItem(
    @Json(name = "order_id") val orderId: String? = null,
    @Json(name = "host") val host: String? = null,
    @Json(name = "port") val port: Any? = null,
    @Json(name = "username") val username: String? = null,
    @Json(name = "password") val password: String? = null,
    @Json(name = "protocol") val protocol: String? = null,
    @Json(name = "sni") val sni: String? = null,
    @Json(name = "payload") val payload: String? = null,
    @Json(name = "expiry") val expiry: String? = null,
    @Json(name = "v2ray_link") val v2rayLink: String? = null
)
