/*
 * Groups connection failures into one IOException hierarchy, with one subclass for each layer that
 * can fail. Each subclass builds its message from its own fields and passes a layer tag to the
 * base; ProtocolException uses the caller's protocol name as that tag.
 */
package com.example.service.tunnel

import java.io.IOException

/**
 * The private constructor lets only the nested classes extend this, so a when over its subclasses
 * can be exhaustive. The base prefixes the tag in brackets, giving e.g. "[TCP] ...", while
 * failedLayer keeps the bare tag.
 */
sealed class TunnelException private constructor(
    val failedLayer: String,
    message: String,
    cause: Throwable? = null
) : IOException("[$failedLayer] $message", cause) {

    /**
     * When cause is null or has no localized message, a fixed fallback text takes its place in the
     * message.
     */
    class DnsException(
        val hostname: String,
        cause: Throwable?
    ) : TunnelException(
        failedLayer = "DNS",
        message = "Gagal me-resolve host '$hostname': ${cause?.localizedMessage ?: "Domain tidak ditemukan"}",
        cause = cause
    )

    class TcpConnectionException(
        val host: String,
        val port: Int,
        cause: Throwable?
    ) : TunnelException(
        failedLayer = "TCP",
        message = "Gagal terhubung ke $host:$port: ${cause?.localizedMessage ?: "Connection refused / Host unreachable"}",
        cause = cause
    )

    class TlsException(
        val sni: String,
        val port: Int,
        val details: String,
        cause: Throwable?
    ) : TunnelException(
        failedLayer = "TLS",
        message = "TLS Handshake gagal pada $sni:$port. $details",
        cause = cause
    )

    class WebSocketException(
        val path: String,
        val statusCode: Int?,
        val statusLine: String?,
        cause: Throwable? = null
    ) : TunnelException(
        failedLayer = "WEBSOCKET",
        message = "WebSocket handshake ditolak (HTTP ${statusCode ?: "Unknown"}: ${statusLine ?: "Invalid handshake"}). Path: $path",
        cause = cause
    )

    class SshException(message: String, cause: Throwable? = null) : TunnelException(
        failedLayer = "SSH",
        message = message,
        cause = cause
    )

    class ProtocolException(val protocol: String, message: String, cause: Throwable? = null) : TunnelException(
        failedLayer = protocol,
        message = message,
        cause = cause
    )

    class TimeoutException(val operation: String, val timeoutSeconds: Int) : TunnelException(
        failedLayer = "TIMEOUT",
        message = "Waktu koneksi habis saat $operation setelah $timeoutSeconds detik."
    )

    class ConfigurationException(message: String) : TunnelException(
        failedLayer = "CONFIGURATION",
        message = message
    )
}
