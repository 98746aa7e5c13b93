/*
 * Shared helpers for the VPN tests. ServiceRunner plays the system's part in starting and stopping
 * TunnelVpnService, and awaitTrue polls a condition on the test thread. writeToTun and readFromTun
 * work on the file ShadowVpnServiceBuilder provides as the device: the first appends a packet and
 * returns the end offset, and the second is polled at that offset for a reply of the same size.
 */
package com.example.service.vpn

import android.app.Application
import com.example.RullzyeTunnelApplication
import com.example.domain.model.ConnectionStatus
import com.example.domain.model.TunnelProfile
import com.example.stubs.ShadowVpnServiceBuilder
import kotlinx.coroutines.runBlocking
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import java.io.File
import java.io.RandomAccessFile

/**
 * Robolectric only records startService calls: this hands each recorded intent to one
 * TunnelVpnService, as the system would.
 */
class ServiceRunner(private val app: Application = RullzyeTunnelApplication.instance) {
    /**
     * Null until the first TunnelVpnService intent is delivered; there is one controller, so one
     * service instance serves every later intent.
     */
    private var controller: ServiceController<TunnelVpnService>? = null
    /**
     * Incremented for each delivered intent, so each onStartCommand gets a new id, as the system
     * would give.
     */
    private var startId = 0
    val service: TunnelVpnService? get() = controller?.get()

    fun deliver() {
        while (true) {
            // Drains the queue of recorded startService intents; the loop ends when the queue is
            // empty.
            val intent = shadowOf(app).nextStartedService ?: return
            // Intents for other services are dropped from the queue.
            if (intent.component?.className != TunnelVpnService::class.java.name) continue
            // The service is created once, on the first matching intent, and reused after that.
            val c = controller ?: Robolectric.buildService(TunnelVpnService::class.java, intent).create().also { controller = it }
            c.withIntent(intent).startCommand(0, ++startId)
        }
    }

    /** Stops whatever session is left, so the next test starts from DISCONNECTED. */
    fun stop() {
        // Nothing to stop if no intent was ever delivered.
        if (controller == null) return
        // stopVpn only records a stop intent, so deliver must hand it to the service.
        TunnelVpnService.stopVpn(app)
        deliver()
        // Also waits for CONNECTING to end, so the next test does not find a session that is still
        // starting.
        awaitTrue { !TunnelVpnService.isServiceRunning.get() && TunnelVpnService.connectionState.value.status != ConnectionStatus.CONNECTING }
        controller?.destroy()
    }
}

/**
 * Busy-waits on the calling thread in 20 ms steps without running the main looper; on timeout it
 * fails with all exported logs, showing what the service did.
 */
fun awaitTrue(timeoutMs: Long = 15_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        if (System.currentTimeMillis() > end) fail("condition not met in $timeoutMs ms\n" + com.example.data.repository.LogRepository.exportLogsAsString())
        Thread.sleep(20)
    }
}

/**
 * Returns the saved profile's id after making it the default; TunnelVpnService.startVpn takes this
 * id.
 */
fun saveDefaultProfile(profile: TunnelProfile): Long = runBlocking {
    val repository = RullzyeTunnelApplication.instance.tunnelRepository
    repository.saveProfile(profile).also { repository.setDefaultProfile(it) }
}

/** Sends a packet into the TUN device file and returns the offset where the tunnel's reply starts. */
fun writeToTun(device: File, packet: ByteArray): Long = RandomAccessFile(device, "rw").use {
    // Appends at the end, so bytes already in the file stay where they are.
    it.seek(it.length())
    it.write(packet)
    // The new length is where the reply will start; e.g. an empty file and a 10-byte packet return
    // 10.
    it.length()
}

fun readFromTun(device: File, offset: Long, size: Int): ByteArray = RandomAccessFile(device, "r").use {
    // A file still too short holds no full reply; the empty array tells callers to keep polling.
    if (it.length() < offset + size) return ByteArray(0)
    it.seek(offset)
    ByteArray(size).also { bytes -> it.readFully(bytes) }
}

/**
 * Throws if no interface has been established yet.
 */
val lastTun: ShadowVpnServiceBuilder.TunConfig get() = ShadowVpnServiceBuilder.last!!
