/*
 * Runs connect, relay, reconnect, disconnect and diagnostics from MainActivity's Home screen
 * against a local TLS TunnelServerStub. Profiles are saved as the default through
 * saveDefaultProfile. ServiceRunner hands the service intents that Robolectric records to one
 * TunnelVpnService. Traffic goes through the file ShadowVpnServiceBuilder provides as the TUN
 * device: the test writes a packet at its end and polls for the reply. tearDown stops any session
 * left running and closes the server.
 */
package com.example.service.vpn

import android.app.Activity
import android.net.ConnectivityManager
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.MainActivity
import com.example.RullzyeTunnelApplication
import com.example.domain.model.ConnectionStatus
import com.example.domain.model.TunnelProfile
import com.example.service.tunnel.DetailedTunnelState
import com.example.stubs.ShadowVpnServiceBuilder
import com.example.stubs.StoreBackendStub
import com.example.stubs.TunnelServerStub
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork

/** From the Home screen: connect / disconnect and diagnostics. */
@RunWith(AndroidJUnit4::class)
class HomeTunnelTest {

    /**
     * Started with the test instance, before the activity rule launches MainActivity.
     */
    private val backend = StoreBackendStub.start()

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Created per test; it builds the service only when the first intent is delivered.
     */
    private val runner = ServiceRunner()
    /**
     * A TLS server on a free local port; the profiles point at this port.
     */
    private val server = TunnelServerStub.start(tls = true)

    @After
    fun tearDown() {
        runner.stop()
        server.close()
    }

    /**
     * Points the profile at the local server's port, with SNI and host set to localhost; the
     * server name can be overridden to test a blank one.
     */
    private fun useProfile(name: String, server: String = "127.0.0.1") {
        saveDefaultProfile(TunnelProfile(name = name, server = server, port = this.server.port, sni = "localhost", host = "localhost"))
        // Waits until the Home screen shows the new default profile before its buttons are used.
        compose.waitUntil(15_000) { compose.onAllNodesWithText("Profile: $name", substring = true).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun connectsAfterConsentRelaysTrafficReconnectsAfterNetworkLossAndDisconnects() {
        // Auto reconnect is on, so the network loss below leads to a new tunnel instead of an
        // error.
        runBlocking { RullzyeTunnelApplication.instance.settingsRepository.updateAutoReconnect(true) }
        // Counts the interfaces opened by earlier tests, so only this test's interfaces are
        // checked at the end.
        val opened = ShadowVpnServiceBuilder.established.size
        useProfile("Home TLS tunnel")
        compose.onNodeWithText("Connect").performScrollTo().performClick()
        compose.waitForIdle()
        // Connect first asks for consent through an activity started for a result; answering
        // RESULT_OK lets the app go on and send the start intent.
        val consent = shadowOf(compose.activity).nextStartedActivityForResult
        shadowOf(compose.activity).receiveResult(consent.intent, Activity.RESULT_OK, null)
        compose.waitForIdle()
        // Robolectric only records the start intent until deliver runs it on the service.
        runner.deliver()
        awaitTrue { TunnelVpnService.connectionState.value.status == ConnectionStatus.CONNECTED }
        assertEquals(DetailedTunnelState.TUNNEL_ESTABLISHED, TunnelVpnService.connectionState.value.detailedState)
        // While connected, the foreground notification offers exactly one action, Disconnect.
        val notification = shadowOf(runner.service).lastForegroundNotification
        assertEquals("Disconnect", notification.actions.single().title)

        // The 24-byte packet goes out through the tunnel, and the reply must be the same bytes,
        // found at the offset writeToTun returns.
        val packet = "hello through the tunnel".toByteArray()
        val device = lastTun.deviceFile!!
        val replyAt = writeToTun(device, packet)
        awaitTrue { readFromTun(device, replyAt, packet.size).isNotEmpty() }
        assertArrayEquals(packet, readFromTun(device, replyAt, packet.size))
        // Both counters should show exactly 24 bytes: one upload and one download of the packet.
        awaitTrue { TunnelVpnService.connectionState.value.stats.totalDownloadBytes == packet.size.toLong() }
        assertEquals(packet.size.toLong(), TunnelVpnService.connectionState.value.stats.totalUploadBytes)

        // The network is lost: a new tunnel replaces the first, whose connection and device are closed.
        val first = lastTun
        val connectivity = runner.service!!.getSystemService(ConnectivityManager::class.java)
        // Calls onLost on every registered network callback, as if the network had dropped.
        shadowOf(connectivity).networkCallbacks.forEach { it.onLost(ShadowNetwork.newInstance(1)) }
        // lastTun changes once the service has built a new interface; comparing by identity tells
        // the two apart.
        awaitTrue { lastTun !== first && TunnelVpnService.connectionState.value.status == ConnectionStatus.CONNECTED }
        assertFalse(first.descriptor!!.fileDescriptor.valid())
        // Only the replacement connection stays open on the server.
        awaitTrue { server.openConnections.get() == 1 }
        val again = writeToTun(lastTun.deviceFile!!, packet)
        awaitTrue { readFromTun(lastTun.deviceFile!!, again, packet.size).contentEquals(packet) }

        // Waits for the button text to change to Disconnect before clicking it.
        compose.waitUntil(15_000) { compose.onAllNodesWithText("Disconnect").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Disconnect").performScrollTo().performClick()
        // Disconnect also reaches the service as a started intent, so it must be delivered as
        // well.
        runner.deliver()
        awaitTrue { TunnelVpnService.connectionState.value.detailedState == DetailedTunnelState.STOPPED }
        assertEquals(ConnectionStatus.DISCONNECTED, TunnelVpnService.connectionState.value.status)
        // Every interface opened in this test, the first one and its replacement, is closed.
        ShadowVpnServiceBuilder.established.drop(opened).forEach { assertFalse(it.descriptor!!.fileDescriptor.valid()) }
        awaitTrue { server.openConnections.get() == 0 }
    }

    @Test
    fun diagnosticsPassEveryLayerForAGoodProfileAndStopAtConfigForABlankServer() {
        useProfile("Diag good")
        compose.onNodeWithText("Run Diagnostics").performScrollTo().performClick()
        // PROTOCOL is the last layer reported, so its PASS line shows that the report is complete.
        compose.waitUntil(15_000) { compose.onAllNodesWithText("PROTOCOL: PASS", substring = true).fetchSemanticsNodes().isNotEmpty() }
        listOf("DNS: PASS", "TCP: PASS", "TLS: PASS", "WEBSOCKET: PASS").forEach {
            compose.onNodeWithText(it, substring = true).assertExists()
        }
        // The WebSocket layer sent a real upgrade request, which the server recorded as its last
        // request.
        assertTrue(server.requests.last().startsWith("GET /ssh HTTP/1.1"))
        compose.onNodeWithText("Close report").performScrollTo().performClick()

        // A server name made of one space counts as blank.
        useProfile("Diag blank", server = " ")
        compose.onNodeWithText("Run Diagnostics").performScrollTo().performClick()
        compose.waitUntil(15_000) { compose.onAllNodesWithText("CONFIG: FAIL", substring = true).fetchSemanticsNodes().isNotEmpty() }
        // There is no DNS line because the report stops at the failed CONFIG layer.
        compose.onNodeWithText("DNS:", substring = true).assertDoesNotExist()
    }
}
