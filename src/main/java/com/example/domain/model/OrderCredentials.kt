/*
 * Bundles the connection details of an order. Only vmessLink is nullable, and the other fields
 * default to empty or preset values.
 */
package com.example.domain.model

data class OrderCredentials(
    val server: String = "",
    val port: Int = 443,
    val username: String = "",
    val password: String = "",
    val expired: String = "",
    val vmessLink: String? = null,
    val protocol: String = "SSH WebSocket",
    val location: String = "Singapore"
)
