/*
 * Describes one product as a JSON object for Moshi. Every property is nullable and defaults to
 * null, so an object built from any subset of keys, including none, is still valid. The @Json
 * names map snake_case keys such as original_price and ip_limit onto camelCase properties.
 */
package com.example.data.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * generateAdapter = true makes Moshi use ProductApiItemJsonAdapter instead of reflection. Because
 * id is Any?, it accepts a number, a string or a nested value.
 */
@JsonClass(generateAdapter = true)
data class ProductApiItem(
    @Json(name = "id") val id: Any? = null,
    @Json(name = "name") val name: String? = null,
    @Json(name = "code") val code: String? = null,
    @Json(name = "category") val category: String? = null,
    @Json(name = "protocol") val protocol: String? = null,
    @Json(name = "server") val server: String? = null,
    @Json(name = "price") val price: Long? = null,
    @Json(name = "original_price") val originalPrice: Long? = null,
    @Json(name = "duration") val duration: Int? = null,
    @Json(name = "features") val features: List<String>? = null,
    @Json(name = "badge") val badge: String? = null,
    @Json(name = "speed") val speed: String? = null,
    @Json(name = "ping") val ping: String? = null,
    @Json(name = "isp") val isp: String? = null,
    @Json(name = "flag") val flag: String? = null,
    @Json(name = "ip_limit") val ipLimit: String? = null,
    @Json(name = "quota_match") val quotaMatch: String? = null,
    @Json(name = "description") val description: String? = null
)
