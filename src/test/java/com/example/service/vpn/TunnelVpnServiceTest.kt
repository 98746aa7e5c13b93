/*
 * Starts TunnelVpnService directly through startVpn and ServiceRunner against local
 * TunnelServerStub servers. It checks state order, error layers, retry backoff, shutdown and the
 * interface settings given to the builder. connect saves a default profile, delivers the start
 * intent and waits for a new interface, so stale state is not read; awaitSettled then waits for
 * CONNECTED or ERROR. setUp turns auto reconnect off and resets DNS and routing, so a failure ends
 * the session unless a test turns retries on.
 */
package com.example.service.vpn

import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.net.ConnectivityManager
import android.os.ParcelFileDescriptor
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.RullzyeTunnelApplication
import com.example.data.repository.LogRepository
import com.example.domain.model.AppRoutingMode
import com.example.domain.model.ConnectionStatus
import com.example.domain.model.DnsMode
import com.example.domain.model.ProtocolType
import com.example.domain.model.TunnelProfile
import com.example.domain.model.VpnSettings
import com.example.service.tunnel.DetailedTunnelState
import com.example.service.tunnel.SshTunnelProtocol
import com.example.service.tunnel.VmessTunnelProtocol
import com.example.stubs.ShadowVpnServiceBuilder
import com.example.stubs.TunnelServerStub
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import java.io.File
import java.net.ServerSocket

/** The rules connect and disconnect rest on: protocols, error layers, retries, interface settings. */
@RunWith(AndroidJUnit4::class)
class TunnelVpnServiceTest {

    private val app = RullzyeTunnelApplication.instance
    private val settings = app.settingsRepository
    private val runner = ServiceRunner()
    /**
     * Every server a test starts, closed in tearDown after the runner has stopped the session.
     */
    private val servers = mutableListOf<TunnelServerStub>()

    @Before
    fun setUp() = runBlocking {
        // Without retries, a failure settles as ERROR at once, which the error tests rely on.
        settings.updateAutoReconnect(false)
        settings.updateDns(DnsMode.AUTOMATIC, "1.1.1.1", "8.8.8.8")
        settings.updateAppRouting(AppRoutingMode.ALL_APPS, emptySet())
    }

    @After
    fun tearDown() {
        runner.stop()
        servers.forEach { it.close() }
    }

    private fun server(tls: Boolean = false, untrusted: Boolean = false) = TunnelServerStub.start(tls, untrusted).also { servers += it }

    /**
     * The host tunnel.test appears in the Host header the servers record; VMess uses the path
     * /vmess and every other protocol uses /ssh.
     */
    private fun profile(port: Int, tls: Boolean = false, protocol: ProtocolType = ProtocolType.SSH_WEBSOCKET, payload: String = "") =
        TunnelProfile(name = "Rule $protocol", protocol = protocol, server = "127.0.0.1", port = port, tls = tls,
            sni = "localhost", host = "tunnel.test", path = if (protocol == ProtocolType.VMESS) "/vmess" else "/ssh", customPayload = payload)

    /** Starts a session and waits until it has its own interface, so older states are not read. */
    private fun connect(profile: TunnelProfile) {
        // Compared by identity below: a new interface means this session, and not an earlier one,
        // has reached interface setup.
        val before = ShadowVpnServiceBuilder.last
        TunnelVpnService.startVpn(app, saveDefaultProfile(profile))
        runner.deliver()
        awaitTrue { ShadowVpnServiceBuilder.last !== before }
    }

    private fun awaitSettled(): ConnectionStatus {
        // Polls until the status reaches one of the two end states.
        awaitTrue { TunnelVpnService.connectionState.value.status.let { it == ConnectionStatus.CONNECTED || it == ConnectionStatus.ERROR } }
        return TunnelVpnService.connectionState.value.status
    }

    private fun assertRelays(server: TunnelServerStub) {
        // The port in the text makes the packet differ from server to server.
        val packet = "ping ${server.port}".toByteArray()
        val replyAt = writeToTun(lastTun.deviceFile!!, packet)
        awaitTrue { readFromTun(lastTun.deviceFile!!, replyAt, packet.size).isNotEmpty() }
        assertArrayEquals(packet, readFromTun(lastTun.deviceFile!!, replyAt, packet.size))
    }

    @Test
    fun plainPayloadAndVmessTunnelsRelayAndStateFollowsTheLogLines() {
        val seen = mutableListOf<DetailedTunnelState>()
        // Collects on the thread that emits, with no dispatch, recording the detailed states in
        // the order they are seen.
        val watcher = CoroutineScope(Dispatchers.Unconfined)
        TunnelVpnService.connectionState.onEach { seen += it.detailedState }.launchIn(watcher)
        val plain = server()
        connect(profile(plain.port))
        assertEquals(ConnectionStatus.CONNECTED, awaitSettled())
        watcher.cancel()
        assertRelays(plain)
        assertTrue(plain.requests.single().startsWith("GET /ssh HTTP/1.1\r\nHost: tunnel.test\r\n"))
        val order = listOf(DetailedTunnelState.STARTING, DetailedTunnelState.RESOLVING, DetailedTunnelState.CONNECTING,
            DetailedTunnelState.WEBSOCKET_HANDSHAKING, DetailedTunnelState.SSH_HANDSHAKING, DetailedTunnelState.TUNNEL_ESTABLISHED)
        // States from before STARTING are skipped, and distinct removes repeats, e.g. STOPPED,
        // STARTING, STARTING, RESOLVING… reduces to the six states listed.
        assertEquals(order, seen.dropWhile { it != DetailedTunnelState.STARTING }.distinct())

        val payload = server()
        // A custom payload replaces the standard upgrade request, and [host] becomes the profile's
        // host, tunnel.test.
        connect(profile(payload.port, payload = "GET /cdn HTTP/1.1[crlf]Host: [host][crlf]Upgrade: websocket[crlf][crlf]"))
        assertEquals(ConnectionStatus.CONNECTED, awaitSettled())
        assertRelays(payload)
        assertEquals("GET /cdn HTTP/1.1\r\nHost: tunnel.test\r\nUpgrade: websocket", payload.requests.single())

        val vmess = server(tls = true)
        // VMess over TLS against a TLS server, using the path /vmess.
        connect(profile(vmess.port, tls = true, protocol = ProtocolType.VMESS))
        assertEquals(ConnectionStatus.CONNECTED, awaitSettled())
        assertRelays(vmess)
        assertTrue(vmess.requests.single().startsWith("GET /vmess HTTP/1.1"))
    }

    @Test
    fun errorsNameTheirLayer() {
        // Binds a free port and closes it at once, so nothing listens there and the TCP connect
        // fails.
        val closedPort = ServerSocket(0).use { it.localPort }
        // This server answers the upgrade with 403, which fails at the WebSocket layer.
        val refusing = server().apply { status = "HTTP/1.1 403 Forbidden" }
        // The server's certificate is not accepted by the client, which gives a TLS failure.
        val untrusted = server(tls = true, untrusted = true)
        // The TROJAN case is expected to be reported under its protocol's name as the failed
        // layer.
        val cases = listOf(
            profile(closedPort) to "TCP",
            profile(refusing.port) to "WEBSOCKET",
            profile(untrusted.port, tls = true) to "TLS",
            profile(refusing.port, protocol = ProtocolType.TROJAN) to "TROJAN"
        )
        // Each case waits until the service stops before the next connect, so sessions never
        // overlap.
        for ((profile, layer) in cases) {
            connect(profile)
            assertEquals(ConnectionStatus.ERROR, awaitSettled())
            assertEquals(layer, TunnelVpnService.connectionState.value.failedLayer)
            awaitTrue { !TunnelVpnService.isServiceRunning.get() }
        }
    }

    @Test
    fun autoReconnectBacksOffUntilTheRetryBudgetIsSpent() {
        runBlocking {
            settings.updateAutoReconnect(true)
            // Two retries after the first failed attempt.
            settings.updateRetryCount(2)
        }
        // Cleared so the counts below cover only this test's log lines.
        LogRepository.clear()
        val opened = ShadowVpnServiceBuilder.established.size
        // Nothing listens on this port, so the first attempt and every retry fail at TCP.
        connect(profile(ServerSocket(0).use { it.localPort }))
        awaitTrue { LogRepository.logs.value.any { it.message.contains("Tidak ada retry lanjutan") } }
        val retries = LogRepository.logs.value.map { it.message }.filter { it.contains("Auto-reconnect percobaan") }
        // With retryCount 2, the delays are 1 s and then 2 s, and each log line names its attempt
        // as n/2.
        assertEquals(listOf("percobaan 1/2 dalam 1 detik", "percobaan 2/2 dalam 2 detik"), retries.map { it.substringAfter("Auto-reconnect ").substringBefore("...") })
        // Three TCP connects: the first attempt plus two retries.
        assertEquals(3, LogRepository.logs.value.count { it.message.contains("state=TCP_CONNECTING") })
        // Each retry closed the device of the attempt before it; the final error closes the last.
        assertEquals(3, ShadowVpnServiceBuilder.established.size - opened)
        // Closing may lag behind the state change, so it is polled for.
        awaitTrue { ShadowVpnServiceBuilder.established.drop(opened).none { it.descriptor!!.fileDescriptor.valid() } }
        assertEquals(ConnectionStatus.ERROR, TunnelVpnService.connectionState.value.status)
    }

    @Test
    fun remoteCloseOrNetworkLossWithoutRetriesEndsTheSessionAsAnError() {
        // Both protocols must end as ERROR when the server drops them, since auto reconnect is
        // off.
        for (protocol in listOf(ProtocolType.SSH_WEBSOCKET, ProtocolType.VMESS)) {
            val remote = server()
            connect(profile(remote.port, protocol = protocol))
            assertEquals(ConnectionStatus.CONNECTED, awaitSettled())
            // Closes the server's client connections while the tunnel is up.
            remote.dropClients()
            awaitTrue { !TunnelVpnService.isServiceRunning.get() }
            assertEquals(ConnectionStatus.ERROR, TunnelVpnService.connectionState.value.status)
            assertFalse(lastTun.descriptor!!.fileDescriptor.valid())
        }
        connect(profile(server().port))
        assertEquals(ConnectionStatus.CONNECTED, awaitSettled())
        val connectivity = runner.service!!.getSystemService(ConnectivityManager::class.java)
        // Losing the network without retries also ends the session as an error.
        shadowOf(connectivity).networkCallbacks.forEach { it.onLost(ShadowNetwork.newInstance(1)) }
        awaitTrue { !TunnelVpnService.isServiceRunning.get() }
        assertEquals(ConnectionStatus.ERROR, TunnelVpnService.connectionState.value.status)
    }

    @Test
    fun terminateFromACancelledCoroutineStillClosesTheTunnel() = runBlocking {
        val remote = server()
        for (protocol in listOf(SshTunnelProtocol(), VmessTunnelProtocol())) {
            // A temporary file opened read-write serves as the device, so establish runs without a
            // VpnService.
            val device = ParcelFileDescriptor.open(File.createTempFile("tun", ".dev"), ParcelFileDescriptor.MODE_READ_WRITE)
            // The trailing callback is left empty; establish must return true against the plain
            // server.
            assertTrue(protocol.establish(profile(remote.port, protocol = protocol.protocolType), device, VpnSettings()) {})
            // The coroutine cancels itself before calling terminate, so terminate runs in a
            // cancelled context and must still close the connection.
            launch { cancel(); protocol.terminate() }.join()
            assertFalse(protocol.isRunning())
            // The server sees the connection closed.
            awaitTrue { remote.openConnections.get() == 0 }
        }
    }

    @Test
    fun notificationDisconnectStopsAndClosesTheDevice() {
        val plain = server()
        connect(profile(plain.port))
        assertEquals(ConnectionStatus.CONNECTED, awaitSettled())
        // Picks the notification's Disconnect action by its title.
        val action = shadowOf(runner.service).lastForegroundNotification.actions.single { it.title == "Disconnect" }
        // Hands the action's saved intent straight to onStartCommand, as a tap on the action
        // would.
        runner.service!!.onStartCommand(shadowOf(action.actionIntent).savedIntent, 0, 99)
        awaitTrue { TunnelVpnService.connectionState.value.detailedState == DetailedTunnelState.STOPPED }
        assertEquals(ConnectionStatus.DISCONNECTED, TunnelVpnService.connectionState.value.status)
        assertFalse(lastTun.descriptor!!.fileDescriptor.valid())
    }

    @Test
    fun interfaceFollowsDnsMtuAndAppRouting() {
        // Only org.test.browser is installed; org.test.missing, used below, is not.
        val pm = shadowOf(app.packageManager)
        pm.installPackage(PackageInfo().apply {
            packageName = "org.test.browser"
            applicationInfo = ApplicationInfo().apply { packageName = "org.test.browser" }
        })
        // An unimplemented protocol fails right after the interface is set up.
        val base = profile(1, protocol = ProtocolType.WIREGUARD).copy(dns = "9.9.9.9", mtu = 9000)
        // Settings changes accumulate, so each case keeps the changes made by the cases before it.
        fun establishWith(change: suspend () -> Unit): ShadowVpnServiceBuilder.TunConfig {
            runBlocking { change() }
            connect(base)
            assertEquals(ConnectionStatus.ERROR, awaitSettled())
            awaitTrue { !TunnelVpnService.isServiceRunning.get() }
            // The interface is recorded even though the connect failed.
            return lastTun
        }

        var tun = establishWith { settings.updateMtu(1400) }
        assertEquals(listOf("9.9.9.9", "8.8.8.8"), tun.dnsServers)
        // The MTU setting, 1400, wins over the profile's 9000.
        assertEquals(1400, tun.mtu)
        assertEquals(listOf("10.8.0.2/24"), tun.addresses)
        // Under ALL_APPS, the app's own package is kept out of the tunnel.
        assertEquals(listOf("com.example"), tun.disallowedApps)

        // An empty secondary address is left out of the list.
        tun = establishWith { settings.updateDns(DnsMode.CUSTOM, "10.0.0.53", "") }
        assertEquals(listOf("10.0.0.53"), tun.dnsServers)
        // QUAD9 supplies its own pair and ignores the empty addresses passed.
        tun = establishWith { settings.updateDns(DnsMode.QUAD9, "", "") }
        assertEquals(listOf("9.9.9.9", "149.112.112.112"), tun.dnsServers)

        tun = establishWith {
            app.settingsRepository.updateAppRouting(AppRoutingMode.SELECTED_APPS, setOf("org.test.browser", "org.test.missing"))
        }
        // Packages that are not installed are dropped, and with an allow list nothing is
        // disallowed.
        assertEquals(listOf("org.test.browser"), tun.allowedApps)
        assertTrue(tun.disallowedApps.isEmpty())
        tun = establishWith { settings.updateAppRouting(AppRoutingMode.EXCLUDED_APPS, setOf("org.test.browser")) }
        // The excluded packages come first, followed by the app's own package.
        assertEquals(listOf("org.test.browser", "com.example"), tun.disallowedApps)
        assertTrue(tun.allowedApps.isEmpty())
    }
}
