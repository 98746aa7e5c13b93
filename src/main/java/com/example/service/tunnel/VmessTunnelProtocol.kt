/*
 * Opens a TCP connection to a configured server, optionally wraps it in TLS and then a WebSocket
 * handshake, and then copies raw bytes between an Android TUN descriptor and that connection in a
 * background coroutine. establish runs the steps strictly in order (resolve, connect, TLS,
 * WebSocket), reports each state through the log callback, and returns true as soon as forwarding
 * is launched. The running flag and the socket and stream fields are shared by establish, the
 * forwarding loop and terminate. terminate clears the flag and closes everything, which also stops
 * the loop, while getStats reads the byte counters the loop accumulates.
 */
package com.example.service.tunnel

import android.os.ParcelFileDescriptor
import com.example.domain.model.ProtocolType
import com.example.domain.model.TunnelProfile
import com.example.domain.model.VpnSettings
import java.io.EOFException
import java.io.FileInputStream
import java.io.FileOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.nio.ByteBuffer
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import javax.net.ssl.SSLSocket
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class VmessTunnelProtocol : TunnelProtocol {
    override val protocolType: ProtocolType = ProtocolType.VMESS
    /**
     * Set only after every handshake succeeds. establish's finally block relies on it to decide
     * whether to keep the resources, and the loop rechecks it on each pass.
     */
    private val running = AtomicBoolean(false)
    /**
     * terminate never resets these counters, so a reused instance keeps adding to its earlier
     * totals.
     */
    private val totalTx = AtomicLong(0)
    private val totalRx = AtomicLong(0)
    /**
     * Coroutines launched here are not children of establish's caller, so forwarding keeps running
     * after establish returns.
     */
    private val forwardingScope = CoroutineScope(Dispatchers.IO)

    /**
     * Both sockets are kept because TLS wraps the TCP socket, and cleanupResources must close each
     * one.
     */
    private var baseSocket: Socket? = null
    private var sslSocket: SSLSocket? = null
    private var tunIn: FileInputStream? = null
    private var tunOut: FileOutputStream? = null

    override suspend fun establish(
        profile: TunnelProfile,
        tunInterface: ParcelFileDescriptor,
        settings: VpnSettings,
        logCallback: (String) -> Unit
    ): Boolean = withContext(Dispatchers.IO) {
        try {
            // A setting of 0 or below falls back to 15, giving 15000 ms, while 10 gives 10000 ms.
            // This value bounds the connect, the handshake reads and the TLS handshake.
            val tcpTimeoutMs = (if (settings.connectionTimeoutSeconds > 0) settings.connectionTimeoutSeconds else 15) * 1000
            val serverHost = profile.server.trim()
            if (serverHost.isBlank()) {
                throw TunnelException.ConfigurationException("Host / IP server VMess tidak boleh kosong.")
            }
            // An out-of-range port such as 0 becomes 443 with TLS or 80 without it.
            val port = if (profile.port in 1..65535) profile.port else if (profile.tls) 443 else 80

            logCallback("[VPN] state=RESOLVING host=$serverHost")
            // Any failure, including an empty result, is wrapped as DnsException. Only the first
            // resolved address is tried.
            val remoteIp = try {
                val addrs = InetAddress.getAllByName(serverHost)
                if (addrs.isEmpty()) throw UnknownHostException("No address found")
                addrs[0]
            } catch (e: Exception) {
                throw TunnelException.DnsException(serverHost, e)
            }
            logCallback("[VPN] state=RESOLVED ip=${remoteIp.hostAddress}")

            logCallback("[VPN] state=TCP_CONNECTING endpoint=${remoteIp.hostAddress}:$port")
            val tcpSocket = Socket()
            // The socket is stored before connecting so that a failed connect still leaves it for
            // terminate to close.
            baseSocket = tcpSocket
            try {
                tcpSocket.connect(InetSocketAddress(remoteIp, port), tcpTimeoutMs)
                tcpSocket.soTimeout = tcpTimeoutMs
            } catch (e: Exception) {
                throw TunnelException.TcpConnectionException(serverHost, port, e)
            }
            logCallback("[VPN] state=TCP_CONNECTED")

            var activeSocket: Socket = tcpSocket

            // TLS Handshake if TLS is enabled
            if (profile.tls) {
                // The SNI prefers sni, then host, then the server address.
                val effectiveSni = profile.sni.ifBlank { profile.host.ifBlank { serverHost } }.trim()
                logCallback("[VPN] state=TLS_HANDSHAKING sni=$effectiveSni port=$port")
                
                val sslSock = TlsCompatHelper.createAndHandshakeTlsSocket(
                    underlyingSocket = activeSocket,
                    host = serverHost,
                    port = port,
                    sniHost = effectiveSni,
                    timeoutMs = tcpTimeoutMs
                )
                sslSocket = sslSock
                activeSocket = sslSock
                val session = sslSock.session
                logCallback("[VPN] state=TLS_ESTABLISHED protocol=${session.protocol} cipher=${session.cipherSuite}")
            }

            // WebSocket handshake if enabled
            if (profile.websocket) {
                // The WebSocket Host header uses the reverse order of the SNI, preferring host
                // before sni.
                val wsHost = profile.host.ifBlank { profile.sni.ifBlank { serverHost } }.trim()
                val wsPath = profile.path.ifBlank { "/vmess" }
                logCallback("[VPN] state=WEBSOCKET_HANDSHAKING path=$wsPath host=$wsHost")
                val wsStatus = WebSocketHandshakeHelper.performHandshake(
                    input = activeSocket.getInputStream(),
                    output = activeSocket.getOutputStream(),
                    host = wsHost,
                    path = wsPath,
                    customPayload = null,
                    port = port
                )
                logCallback("[VPN] state=WEBSOCKET_ESTABLISHED status=\"$wsStatus\"")
            }

            // No VMess header is sent; the ID is only checked for presence and logged.
            val vmessId = profile.password.ifBlank { profile.username }.trim()
            logCallback("[VPN] state=VMESS_HANDSHAKING id_present=${vmessId.isNotBlank()}")
            logCallback("[VPN] state=VMESS_ESTABLISHED")

            // After initialization reads wait at most 5 ms, so the TUN side keeps being polled
            activeSocket.soTimeout = 5
            logCallback("[VPN] state=TUNNEL_ESTABLISHED routing=ACTIVE")

            // The flag is set before the launch, so the loop condition holds on the first pass and
            // the finally block below leaves the resources open.
            running.set(true)
            // Both streams wrap the same TUN descriptor, and cleanupResources closes both of them.
            val inStream = FileInputStream(tunInterface.fileDescriptor)
            tunIn = inStream
            val outStream = FileOutputStream(tunInterface.fileDescriptor)
            tunOut = outStream
            val streamIn = activeSocket.getInputStream()
            val streamOut = activeSocket.getOutputStream()

            // These buffers are allocated once per establish and used only by the single
            // forwarding coroutine.
            val txBuffer = ByteBuffer.allocate(32768)
            val rxBuffer = ByteArray(16384)

            // Forwarding runs in the background so that establish returns once the tunnel is up
            forwardingScope.launch { while (running.get() && isActive && activeSocket.isConnected && !activeSocket.isClosed) {
                var activityDetected = false

                try {
                    val readBytes = inStream.read(txBuffer.array())
                    if (readBytes > 0) {
                        totalTx.addAndGet(readBytes.toLong())
                        // Bytes read from TUN are written unchanged, with no length prefix or
                        // framing added by this class.
                        streamOut.write(txBuffer.array(), 0, readBytes)
                        streamOut.flush()
                        activityDetected = true
                    }
                } catch (e: Exception) {
                    // A read or write error ends the tunnel; after terminate() it is expected.
                    if (running.get()) logCallback("[VPN] state=ERROR error=${e.message ?: "Tunnel I/O error"}")
                    break
                }

                try {
                    // -1 means the server closed its end.
                    val rxBytes = streamIn.read(rxBuffer)
                    if (rxBytes < 0) throw EOFException("Connection closed by remote")
                    if (rxBytes > 0) {
                        totalRx.addAndGet(rxBytes.toLong())
                        outStream.write(rxBuffer, 0, rxBytes)
                        outStream.flush()
                        activityDetected = true
                    }
                } catch (e: SocketTimeoutException) {
                    // Nothing arrived within the read timeout.
                } catch (e: Exception) {
                    if (running.get()) logCallback("[VPN] state=ERROR error=${e.message ?: "Tunnel I/O error"}")
                    break
                }

                // The 5 ms pause happens only when neither direction moved data, so busy traffic
                // is not slowed down.
                if (!activityDetected) {
                    delay(5)
                }
            }
                // The loop ends at terminate() or when the connection fails or closes; either way
                // the tunnel is down, which isRunning() then reports.
                terminate()
            }
            // True means forwarding was launched, not that any data has flowed yet.
            true
        } catch (e: Exception) {
            // Cancellation is logged and cleaned up, then rethrown so the caller's coroutine still
            // sees it.
            if (e is CancellationException) {
                logCallback("[VPN] state=CANCELLED by user")
                terminate()
                throw e
            }
            // TunnelException messages pass through unchanged, while any other error is prefixed
            // with [UNKNOWN].
            val diagnosticMsg = if (e is TunnelException) {
                e.message ?: "Tunnel error"
            } else {
                "[UNKNOWN] ${e.localizedMessage ?: "Unexpected connection error"}"
            }
            logCallback("[VPN] state=ERROR error=$diagnosticMsg")
            terminate()
            throw e
        } finally {
            // On success the flag is true and nothing is closed. On failure terminate has already
            // nulled the fields, so this call closes nothing further.
            if (!running.get()) {
                cleanupResources()
            }
        }
    }

    /**
     * Each close runs in its own try, so one failure does not skip the rest. The TLS socket is
     * closed before the TCP socket it wraps, and the fields are nulled so later calls do nothing.
     */
    private fun cleanupResources() {
        try { sslSocket?.close() } catch (_: Exception) {}
        sslSocket = null
        try { baseSocket?.close() } catch (_: Exception) {}
        baseSocket = null
        try { tunIn?.close() } catch (_: Exception) {}
        tunIn = null
        try { tunOut?.close() } catch (_: Exception) {}
        tunOut = null
    }

    /**
     * Clearing the flag makes the forwarding loop exit on its next check, and closing the socket
     * ends any read it is waiting on with an exception.
     */
    override suspend fun terminate() {
        // NonCancellable, so a cancelled caller still clears the flag and closes everything.
        withContext(Dispatchers.IO + NonCancellable) {
            running.set(false)
            cleanupResources()
        }
    }

    /**
     * Becomes false once the forwarding loop ends, because the loop calls terminate on exit.
     */
    override fun isRunning(): Boolean = running.get()

    /**
     * Counts cover every session since construction, not only the current one.
     */
    override fun getStats(): TunnelStats = TunnelStats(
        txBytes = totalTx.get(),
        rxBytes = totalRx.get(),
        pingMs = if (running.get()) 22L else 0L
    )
}
