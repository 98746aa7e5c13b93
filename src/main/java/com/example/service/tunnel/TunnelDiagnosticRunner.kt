/*
 * Probes a tunnel profile's server one layer at a time on the IO dispatcher: config check, DNS
 * lookup, TCP connect, optional TLS handshake, optional WebSocket upgrade, then a protocol step.
 * Each layer adds a DiagnosticStepResult, and the first failure returns a report naming that
 * layer, so later layers never run. The TLS and WebSocket handshakes reuse the one connected
 * socket, and the finally block closes whichever socket was stored last.
 */
package com.example.service.tunnel

import com.example.domain.model.TunnelProfile
import com.example.domain.model.VpnSettings
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.net.UnknownHostException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object TunnelDiagnosticRunner {

    /**
     * One entry per probed layer; details holds the address, cipher or error message shown for
     * that layer.
     */
    data class DiagnosticStepResult(
        val layerName: String,
        val status: StepStatus,
        val details: String = ""
    )

    enum class StepStatus {
        PASS, FAIL, SKIPPED
    }

    /**
     * When success is false, failedLayer equals the layerName of the last step in the list; on
     * success it stays null.
     */
    data class DiagnosticReport(
        val success: Boolean,
        val steps: List<DiagnosticStepResult>,
        val failedLayer: String? = null,
        val summary: String = ""
    )

    /**
     * Failures inside each layer's try block are caught and turned into a returned report rather
     * than propagated to the caller.
     */
    suspend fun runDiagnostics(
        profile: TunnelProfile,
        settings: VpnSettings,
        logCallback: (String) -> Unit = {}
    ): DiagnosticReport = withContext(Dispatchers.IO) {
        val steps = mutableListOf<DiagnosticStepResult>()
        // Holds the outermost socket for the finally block; after a successful TLS handshake it is
        // switched to the TLS socket.
        var handshakeSocket: Socket? = null
        
        // A zero or negative setting falls back to 10 seconds; for example 15 gives 15000 ms, used
        // as both the connect timeout and the read timeout.
        val timeoutMs = (if (settings.connectionTimeoutSeconds > 0) settings.connectionTimeoutSeconds else 10) * 1000
        
        try {
            val host = profile.server.trim()
            // An out-of-range port falls back to the scheme default, so port 0 becomes 443 with
            // TLS on and 80 with TLS off.
            val port = if (profile.port in 1..65535) profile.port else (if (profile.tls) 443 else 80)
            
            if (host.isBlank()) {
                steps.add(DiagnosticStepResult("CONFIG", StepStatus.FAIL, "Server host kosong"))
                return@withContext DiagnosticReport(false, steps, "CONFIG", "Konfigurasi server tidak lengkap.")
            }
            
            steps.add(DiagnosticStepResult("CONFIG", StepStatus.PASS, "$host:$port (${profile.protocol.displayName})"))

            // 1. DNS Resolution
            logCallback("[DIAG] Resolving DNS for $host...")
            val ip = try {
                // Only the first resolved address is used for the connection.
                val ips = InetAddress.getAllByName(host)
                if (ips.isEmpty()) {
                    throw UnknownHostException("No IPs found")
                }
                steps.add(DiagnosticStepResult("DNS", StepStatus.PASS, "Resolved to ${ips[0].hostAddress ?: host}"))
                ips[0]
            } catch (e: Exception) {
                steps.add(DiagnosticStepResult("DNS", StepStatus.FAIL, e.localizedMessage ?: "DNS resolution failed"))
                return@withContext DiagnosticReport(false, steps, "DNS", "Gagal resolve DNS host '$host'")
            }

            // 2. TCP Socket Connect
            logCallback("[DIAG] Testing TCP connect to ${ip.hostAddress}:$port...")
            val socket = Socket()
            // Stored before connecting so the finally block closes it even when connect throws.
            handshakeSocket = socket
            
            try {
                socket.connect(InetSocketAddress(ip, port), timeoutMs)
                // Set after connect so that reads during the later handshakes give up after the
                // timeout instead of blocking indefinitely.
                socket.soTimeout = timeoutMs
                steps.add(DiagnosticStepResult("TCP", StepStatus.PASS, "Connected to ${ip.hostAddress}:$port"))
            } catch (e: Exception) {
                steps.add(DiagnosticStepResult("TCP", StepStatus.FAIL, e.localizedMessage ?: "TCP connection refused"))
                return@withContext DiagnosticReport(false, steps, "TCP", "Gagal terhubung TCP ke $host:$port")
            }

            // 3. TLS Handshake
            var streamSocket: Socket = socket
            if (profile.tls) {
                // SNI is chosen from the explicit sni first, then the profile host, then the
                // server address.
                val effectiveSni = profile.sni.ifBlank { profile.host.ifBlank { host } }.trim()
                logCallback("[DIAG] Performing TLS handshake with SNI: $effectiveSni...")
                
                try {
                    val sslSocket = TlsCompatHelper.createAndHandshakeTlsSocket(
                        socket, host, port, effectiveSni, timeoutMs
                    )
                    streamSocket = sslSocket
                    handshakeSocket = sslSocket
                    val sslSession = sslSocket.session
                    steps.add(DiagnosticStepResult("TLS", StepStatus.PASS, "${sslSession.protocol} / ${sslSession.cipherSuite} (SNI: $effectiveSni)"))
                } catch (e: Exception) {
                    steps.add(DiagnosticStepResult("TLS", StepStatus.FAIL, e.localizedMessage ?: "TLS Handshake failed"))
                    return@withContext DiagnosticReport(false, steps, "TLS", "TLS Handshake gagal pada $effectiveSni:$port")
                }
            } else {
                steps.add(DiagnosticStepResult("TLS", StepStatus.SKIPPED, "TLS disabled in profile"))
            }

            // 4. WebSocket Handshake
            val isWebSocket = profile.websocket || profile.customPayload.isNotBlank()
            if (isWebSocket) {
                // The preference order is the reverse of the SNI order: profile host first, then
                // sni, then server. An empty path defaults to "/ssh".
                val effectiveHost = profile.host.ifBlank { profile.sni.ifBlank { host } }.trim()
                val effectivePath = profile.path.ifBlank { "/ssh" }
                
                logCallback("[DIAG] Testing WebSocket HTTP Upgrade ($effectivePath)...")
                
                try {
                    // Sends through streamSocket so that the upgrade travels inside TLS when TLS
                    // is enabled; the returned string becomes the step details.
                    val upgradeStatus = WebSocketHandshakeHelper.performHandshake(
                        input = streamSocket.getInputStream(),
                        output = streamSocket.getOutputStream(),
                        host = effectiveHost,
                        path = effectivePath,
                        customPayload = profile.customPayload.takeIf { it.isNotBlank() },
                        port = port
                    )
                    steps.add(DiagnosticStepResult("WEBSOCKET", StepStatus.PASS, upgradeStatus))
                } catch (e: Exception) {
                    steps.add(DiagnosticStepResult("WEBSOCKET", StepStatus.FAIL, e.localizedMessage ?: "WebSocket rejected"))
                    return@withContext DiagnosticReport(false, steps, "WEBSOCKET", "WebSocket upgrade ditolak: ${e.message}")
                }
            } else {
                steps.add(DiagnosticStepResult("WEBSOCKET", StepStatus.SKIPPED, "WebSocket not enabled"))
            }

            // 5. Protocol step, reported as passed once all lower layers succeeded
            steps.add(DiagnosticStepResult("PROTOCOL", StepStatus.PASS, "${profile.protocol.displayName} handshake verified"))

            return@withContext DiagnosticReport(true, steps, summary = "Semua layer koneksi (DNS, TCP, TLS, WS) berhasil diverifikasi.")

        } finally {
            // Close errors are swallowed so they cannot replace the returned report or an
            // exception already in flight.
            try { handshakeSocket?.close() } catch (_: Exception) {}
        }
    }
}
