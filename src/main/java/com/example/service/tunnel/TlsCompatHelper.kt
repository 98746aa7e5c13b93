package com.example.service.tunnel

import android.os.Build
import java.net.Socket
import java.security.KeyStore
import javax.net.ssl.SNIHostName
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLException
import javax.net.ssl.SSLHandshakeException
import javax.net.ssl.SSLParameters
import javax.net.ssl.SSLPeerUnverifiedException
import javax.net.ssl.SSLSocket
import javax.net.ssl.TrustManagerFactory

object TlsCompatHelper {

    // Lazily created SSLContext backed by the system trust managers
    private val sslContext: SSLContext by lazy {
        try {
            val protocol = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                "TLS" // Q+ (Android 10+): generic TLS context
            } else {
                "TLSv1.2" // P and below (Android 9-): explicit TLS 1.2 context
            }
            val context = SSLContext.getInstance(protocol)
            
            // Load standard system trust managers
            val tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
            tmf.init(null as KeyStore?)
            
            context.init(null, tmf.trustManagers, null)
            context
        } catch (e: Exception) {
            // Fallback to the default context
            SSLContext.getDefault()
        }
    }

    /**
     * Wraps an existing connected socket in TLS and performs the handshake.
     * Enables TLS 1.3/1.2 where supported, sets SNI, enforces HTTPS hostname verification,
     * and maps failures to user-friendly error messages.
     *
     * TIDAK menggunakan DNS resolution; IP literal dikenali secara string
     * tanpa memanggil InetAddress.getByName().
     */
    fun createAndHandshakeTlsSocket(
        underlyingSocket: Socket,
        host: String,
        port: Int,
        sniHost: String,
        timeoutMs: Int
    ): SSLSocket {
        val socketFactory = sslContext.socketFactory
        // autoClose is true, so closing the TLS socket also closes underlyingSocket, including on
        // the failure path below.
        val sslSocket = socketFactory.createSocket(underlyingSocket, host, port, true) as SSLSocket

        try {
            // Set before the handshake so a silent server cannot block the handshake reads
            // indefinitely.
            sslSocket.soTimeout = timeoutMs

            // 1. Enable TLS 1.3 and TLS 1.2 if the socket supports them
            val supportedProtocols = sslSocket.supportedProtocols.toList()
            val protocolsToEnable = mutableListOf<String>()
            if (supportedProtocols.contains("TLSv1.3")) {
                protocolsToEnable.add("TLSv1.3")
            }
            if (supportedProtocols.contains("TLSv1.2")) {
                protocolsToEnable.add("TLSv1.2")
            }
            // If neither version is supported, the socket keeps its defaults instead of getting an
            // empty protocol list.
            if (protocolsToEnable.isNotEmpty()) {
                sslSocket.enabledProtocols = protocolsToEnable.toTypedArray()
            }

            // 2. Setel SNI dengan benar — TANPA DNS resolution.
            //    Kita cek apakah sniHost adalah IP literal secara string (regex),
            //    bukan InetAddress.getByName() yang memicu DNS lookup.
            val effectiveSni = sniHost.trim()
            // The parameters are modified here and must be written back to the socket before the
            // handshake, or the changes have no effect.
            val sslParameters = sslSocket.sslParameters ?: SSLParameters()

            if (effectiveSni.isNotBlank()) {
                // Hanya set SNI jika bukan IP literal
                val isIpLiteral = isNumericIp(effectiveSni)
                // SNI carries host names only, so an IP literal or blank sniHost leaves the server
                // names at the socket default.
                if (!isIpLiteral) {
                    try {
                        // SNIHostName throws for names it rejects, and the default server names
                        // are then kept.
                        sslParameters.serverNames = listOf(SNIHostName(effectiveSni))
                    } catch (_: Exception) {
                        // best-effort; tidak fatal bila gagal
                    }
                }
            }
            // Enforce Hostname Verification (never disabled)
            sslParameters.endpointIdentificationAlgorithm = "HTTPS"
            sslSocket.sslParameters = sslParameters

            // 3. Handshake
            sslSocket.startHandshake()
            return sslSocket

        } catch (e: Exception) {
            try { sslSocket.close() } catch (_: Exception) {}

            // SSLHandshakeException and SSLPeerUnverifiedException are subclasses of SSLException,
            // so they are checked before the generic SSLException branch.
            val reason = when {
                e is SSLHandshakeException &&
                    e.message?.contains("CertPathValidatorException", ignoreCase = true) == true ->
                    "Sertifikat server tidak valid atau tidak cocok dengan SNI ($sniHost)."
                e is SSLPeerUnverifiedException ->
                    "Hostname verifier gagal: Sertifikat server tidak mencakup host ($sniHost)."
                e is SSLException && e.message?.contains("handshake failure", ignoreCase = true) == true ->
                    "Server menolak negosiasi TLS cipher/version."
                else -> e.localizedMessage ?: "TLS handshake aborted"
            }
            throw TunnelException.TlsException(sniHost, port, reason, e)
        }
    }

    /** Cek apakah string adalah IP v4 atau v6 literal tanpa memanggil DNS. */
    private fun isNumericIp(host: String): Boolean {
        // IPv4
        val ipv4 = host.matches(Regex("^(\\d{1,3}\\.){3}\\d{1,3}$"))
        // IPv6 (basic heuristic: contains a colon)
        val ipv6 = host.contains(":")
        return ipv4 || ipv6
    }
}
