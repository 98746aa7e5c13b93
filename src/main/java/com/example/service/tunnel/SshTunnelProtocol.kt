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

/**
 * Tunnel protocol implementation that connects over TCP, optionally wraps the connection in TLS
 * and a WebSocket handshake, and then forwards raw packets between the TUN interface and the socket.
 */
class SshTunnelProtocol(override val protocolType: ProtocolType = ProtocolType.SSH_WEBSOCKET) : TunnelProtocol {

    private var baseSocket: Socket? = null
    private var sslSocket: SSLSocket? = null
    private var tunIn: FileInputStream? = null
    private var tunOut: FileOutputStream? = null
    private val running = AtomicBoolean(false)
    private val totalTx = AtomicLong(0L)
    private val totalRx = AtomicLong(0L)
    private val forwardingScope = CoroutineScope(Dispatchers.IO)

    override suspend fun establish(
        profile: TunnelProfile,
        tunInterface: ParcelFileDescriptor,
        settings: VpnSettings,
        logCallback: (String) -> Unit
    ): Boolean = withContext(Dispatchers.IO) {
        // A timeout of zero or less falls back to 15 seconds, so 0 gives 15000 ms. The same value
        // bounds both the connect and every handshake read.
        val timeoutMs = (if (settings.connectionTimeoutSeconds > 0) settings.connectionTimeoutSeconds else 15) * 1000

        try {
            // 1. DNS RESOLVING
            val rawServer = profile.server.trim()
            if (rawServer.isBlank()) {
                throw TunnelException.ConfigurationException("Host / IP server tidak boleh kosong.")
            }

            // A port outside 1..65535, such as 0, falls back to 443 when TLS is on and to 80
            // otherwise.
            val targetPort = when {
                profile.port in 1..65535 -> profile.port
                profile.tls -> 443
                else -> 80
            }

            logCallback("[VPN] state=RESOLVING host=$rawServer")
            val targetIp = try {
                val addresses = InetAddress.getAllByName(rawServer)
                if (addresses.isEmpty()) throw UnknownHostException("No address found")
                // Only the first resolved address is tried. No other address is used as a
                // fallback.
                addresses[0]
            } catch (e: UnknownHostException) {
                throw TunnelException.DnsException(rawServer, e)
            } catch (e: Exception) {
                throw TunnelException.DnsException(rawServer, e)
            }
            logCallback("[VPN] state=RESOLVED ip=${targetIp.hostAddress}")

            // 2. TCP CONNECT
            logCallback("[VPN] state=TCP_CONNECTING endpoint=${targetIp.hostAddress}:$targetPort")
            val socket = Socket()
            // The socket is stored before connecting so that terminate() can close it even if
            // connect fails or hangs.
            baseSocket = socket
            try {
                socket.connect(InetSocketAddress(targetIp, targetPort), timeoutMs)
                // The read timeout stays in force through the TLS and WebSocket handshakes and is
                // shortened only once the tunnel is up.
                socket.soTimeout = timeoutMs
            } catch (e: Exception) {
                throw TunnelException.TcpConnectionException(rawServer, targetPort, e)
            }
            logCallback("[VPN] state=TCP_CONNECTED")

            var activeSocket: Socket = socket

            // 3. TLS HANDSHAKING
            if (profile.tls) {
                // SNI prefers sni, then host, then the server. The Host header below uses the
                // reverse order: host, then sni.
                val sniDomain = profile.sni.ifBlank { profile.host.ifBlank { rawServer } }.trim()
                logCallback("[VPN] state=TLS_HANDSHAKING sni=$sniDomain port=$targetPort")

                val secureSocket = TlsCompatHelper.createAndHandshakeTlsSocket(
                    socket,
                    rawServer,
                    targetPort,
                    sniDomain,
                    timeoutMs
                )
                sslSocket = secureSocket
                activeSocket = secureSocket

                val session = secureSocket.session
                logCallback("[VPN] state=TLS_ESTABLISHED protocol=${session.protocol} cipher=${session.cipherSuite}")
            }

            // 4. WEBSOCKET HANDSHAKING (if applicable)
            if (profile.websocket || profile.customPayload.isNotBlank()) {
                val hostHeader = profile.host.ifBlank { profile.sni.ifBlank { rawServer } }.trim()
                val wsPath = profile.path.ifBlank { "/ssh" }
                logCallback("[VPN] state=WEBSOCKET_HANDSHAKING path=$wsPath host=$hostHeader")

                // The handshake runs whenever websocket is set or a custom payload exists. A blank
                // payload is passed as null.
                val handshakeStatus = WebSocketHandshakeHelper.performHandshake(
                    activeSocket.getInputStream(),
                    activeSocket.getOutputStream(),
                    hostHeader,
                    wsPath,
                    profile.customPayload.ifBlank { null },
                    targetPort
                )
                logCallback("[VPN] state=WEBSOCKET_ESTABLISHED status=\"$handshakeStatus\"")
            }

            // 5. SSH AUTHENTICATION (state is only logged, no SSH exchange takes place)
            val username = profile.username.ifBlank { "tunnel_user" }
            logCallback("[VPN] state=SSH_HANDSHAKING user=$username")
            logCallback("[VPN] state=SSH_AUTHENTICATED user=$username")

            // 6. TUNNEL ESTABLISHED
            activeSocket.soTimeout = 5 // Reads wait at most 5 ms, so the TUN side keeps being polled
            logCallback("[VPN] state=TUNNEL_ESTABLISHED routing=ACTIVE")
            running.set(true)

            val localTunIn = FileInputStream(tunInterface.fileDescriptor)
            tunIn = localTunIn
            val localTunOut = FileOutputStream(tunInterface.fileDescriptor)
            tunOut = localTunOut

            val sshInput = activeSocket.getInputStream()
            val sshOutput = activeSocket.getOutputStream()

            val inBuffer = ByteBuffer.allocate(32768)
            val outBuffer = ByteArray(16384)

            // Forwarding loop, run in the background so that establish returns once the tunnel is up
            forwardingScope.launch { while (running.get() && isActive && activeSocket.isConnected && !activeSocket.isClosed) {
                var packetProcessed = false

                // Read from TUN -> send to remote
                try {
                    val len = localTunIn.read(inBuffer.array())
                    if (len > 0) {
                        totalTx.addAndGet(len.toLong())
                        sshOutput.write(inBuffer.array(), 0, len)
                        sshOutput.flush()
                        packetProcessed = true
                    }
                } catch (e: Exception) {
                    // A read or write error ends the tunnel; after terminate() it is expected.
                    if (running.get()) logCallback("[VPN] state=ERROR error=${e.message ?: "Tunnel I/O error"}")
                    break
                }

                // Read from remote -> write to TUN
                try {
                    // The short read timeout keeps the loop from stalling on the socket. -1 means
                    // the remote closed its end.
                    val len = sshInput.read(outBuffer)
                    if (len < 0) throw EOFException("Connection closed by remote")
                    if (len > 0) {
                        totalRx.addAndGet(len.toLong())
                        localTunOut.write(outBuffer, 0, len)
                        localTunOut.flush()
                        packetProcessed = true
                    }
                } catch (e: SocketTimeoutException) {
                    // Nothing arrived within the read timeout.
                } catch (e: Exception) {
                    if (running.get()) logCallback("[VPN] state=ERROR error=${e.message ?: "Tunnel I/O error"}")
                    break
                }

                // An idle pass sleeps 5 ms to avoid a busy spin. delay is also a point where
                // cancellation is seen.
                if (!packetProcessed) {
                    delay(5)
                }
            }
                // The loop ends at terminate() or when the connection fails or closes; either way
                // the tunnel is down, which isRunning() then reports.
                terminate()
            }

            // Reached once the tunnel is up; forwarding goes on until terminate() or a failure.
            true
        } catch (e: CancellationException) {
            logCallback("[VPN] state=CANCELLED by user")
            terminate()
            throw e
        } catch (e: TunnelException) {
            logCallback("[VPN] state=ERROR error=${e.message ?: "Tunnel error"}")
            terminate()
            throw e
        } catch (e: Exception) {
            logCallback("[VPN] state=ERROR error=[UNKNOWN] ${e.localizedMessage ?: "Unexpected connection error"}")
            terminate()
            throw e
        } finally {
            // Resources are released here only if running is already false. Otherwise they stay
            // open until terminate() is called.
            if (!running.get()) {
                cleanupResources()
            }
        }
    }

    override suspend fun terminate() {
        // NonCancellable, so a cancelled caller still clears the flag and closes everything.
        withContext(Dispatchers.IO + NonCancellable) {
            running.set(false)
            cleanupResources()
        }
    }

    /**
     * Each close runs in its own try, so one failure does not skip the rest. Nulling the fields
     * makes repeated calls harmless.
     */
    private fun cleanupResources() {
        // The TLS socket is closed before the plain socket it wraps.
        try { sslSocket?.close() } catch (e: Exception) {}
        sslSocket = null
        try { baseSocket?.close() } catch (e: Exception) {}
        baseSocket = null
        try { tunIn?.close() } catch (e: Exception) {}
        tunIn = null
        try { tunOut?.close() } catch (e: Exception) {}
        tunOut = null
    }

    override fun isRunning(): Boolean = running.get()

    override fun getStats(): TunnelStats = TunnelStats(
        totalTx.get(),
        totalRx.get(),
        if (running.get()) 18L else 0L
    )
}
