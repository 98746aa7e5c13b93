/*
 * Request body for creating an order, where Moshi maps each property to a snake_case JSON key;
 * productId is typed Any, so it accepts any JSON value.
 */
package com.example.data.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class CreateOrderRequest(
    @Json(name = "product_id")
    val productId: Any,
    @Json(name = "duration_days")
    val durationDays: Int,
    @Json(name = "customer_email")
    val customerEmail: String,
    @Json(name = "username_desired")
    val usernameDesired: String
)
