/*
 * Models a JSON object of thirteen optional fields, covering ids, amounts, payment and QR data,
 * expiry and a message, with each field bound to its snake_case key through Moshi.
 */
package com.example.data.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Every property is nullable and defaults to null, so an object that lacks any key, or holds an
 * explicit null, still builds; callers must check each field before use.
 */
@JsonClass(generateAdapter = true)
data class CreateOrderResponse(
    @Json(name = "status") val status: String? = null,
    @Json(name = "order_id") val orderId: String? = null,
    @Json(name = "reff_id") val reffId: String? = null,
    @Json(name = "amount_request") val amountRequest: Long? = null,
    @Json(name = "amount_total") val amountTotal: Long? = null,
    @Json(name = "duration") val duration: Int? = null,
    @Json(name = "fee") val fee: Long? = null,
    @Json(name = "pay_url") val payUrl: String? = null,
    @Json(name = "product_name") val productName: String? = null,
    @Json(name = "qr_image") val qrImage: String? = null,
    @Json(name = "qr_string") val qrString: String? = null,
    @Json(name = "expired_at") val expiredAt: String? = null,
    @Json(name = "message") val message: String? = null
)
