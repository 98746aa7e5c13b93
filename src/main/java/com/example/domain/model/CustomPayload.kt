/*
 * Holds one connection payload profile as immutable values, with defaults that describe a TLS
 * WebSocket request on port 443. Bracketed tokens such as [host] are kept here as plain text.
 */
package com.example.domain.model

/**
 * A caller can use copy() to change single fields and keep every other default.
 */
data class CustomPayload(
    val id: String = "default",
    val name: String = "WebSocket Standard",
    val requestMethod: String = "GET",
    val host: String = "[host]",
    val path: String = "/ssh",
    val headers: Map<String, String> = mapOf(
        "Host" to "[host]",
        "Upgrade" to "websocket",
        "Connection" to "Upgrade"
    ),
    val body: String = "",
    val sni: String = "[host]",
    val port: Int = 443,
    val tls: Boolean = true,
    val websocket: Boolean = true,
    val websocketPath: String = "/ssh",
    val rawPayload: String = "GET / HTTP/1.1[crlf]Host: [host][crlf]Upgrade: websocket[crlf]Connection: Upgrade[crlf][crlf]"
)
