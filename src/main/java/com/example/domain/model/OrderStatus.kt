/*
 * Maps payment status text onto four states, treating any unknown value as still pending.
 */
package com.example.domain.model

enum class OrderStatus {
    PENDING,
    PAID,
    EXPIRED,
    FAILED;

    companion object {
        fun fromString(status: String?): OrderStatus {
            // Matching ignores case, and null or unrecognised text such as "refunded" yields
            // PENDING.
            return when (status?.lowercase()) {
                "paid", "success", "completed" -> PAID
                "expired" -> EXPIRED
                "failed", "cancelled", "cancel" -> FAILED
                else -> PENDING
            }
        }
    }
}
