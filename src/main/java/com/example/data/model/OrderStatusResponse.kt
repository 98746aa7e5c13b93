/*
 * Holds the order status body with every property nullable and defaulting to null, so any subset
 * of keys may be absent.
 */
package com.example.data.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Moshi resolves this class's adapter by loading OrderStatusResponseJsonAdapter.
 */
@JsonClass(generateAdapter = true)
public data class OrderStatusResponse(
  @Json(name = "status")
  public val status: String? = null,
  @Json(name = "payment_status")
  public val paymentStatus: String? = null,
  @Json(name = "message")
  public val message: String? = null,
  @Json(name = "total")
  public val total: Long? = null,
  @Json(name = "amount_total")
  public val amountTotal: Long? = null,
  @Json(name = "account")
  public val account: OrderAccountDto? = null,
  @Json(name = "credentials")
  public val credentials: OrderAccountDto? = null
)
