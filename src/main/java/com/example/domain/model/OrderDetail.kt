/*
 * Holds one payment order: amount, optional QR data, expiry in milliseconds, instructions, and a
 * status that starts as PENDING.
 */
package com.example.domain.model

data class OrderDetail(
    val reffId: String,
    val amount: Long,
    val formattedAmount: String,
    val qrImageUrl: String? = null,
    val qrString: String? = null,
    val expiredAtMillis: Long,
    val instructions: List<String> = emptyList(),
    val status: OrderStatus = OrderStatus.PENDING,
    val credentials: OrderCredentials? = null
)
