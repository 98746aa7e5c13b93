/*
 * Immutable settings for one tunnel connection; every field except name and server has a default.
 */
package com.example.domain.model

/**
 * Each timestamp default reads the clock separately, so the two can differ slightly, and copy()
 * keeps both unless new values are passed.
 */
data class TunnelProfile(
    val id: Long = 0,
    val name: String,
    val protocol: ProtocolType = ProtocolType.SSH_WEBSOCKET,
    val server: String,
    val port: Int = 443,
    val username: String = "",
    val password: String = "",
    val host: String = "",
    val sni: String = "",
    val path: String = "/ssh",
    val tls: Boolean = true,
    val websocket: Boolean = true,
    val customPayload: String = "",
    val dns: String = "1.1.1.1",
    val mtu: Int = 1500,
    val proxy: String = "",
    val isDefault: Boolean = false,
    val createdAt: Long = System.currentTimeMillis(),
    val updatedAt: Long = System.currentTimeMillis()
)
