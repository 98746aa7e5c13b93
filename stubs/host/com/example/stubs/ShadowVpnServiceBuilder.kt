/*
 * STAND-IN for the TUN device behind VpnService.Builder.establish(), which Robolectric cannot
 * give (its String overloads throw and establish() returns null). A Robolectric shadow that keeps
 * what TunnelVpnService configures for tests to read, and whose establish() hands out a
 * ParcelFileDescriptor on a local file: the "device". Packets a test appends to the file are read
 * by the tunnel; what the tunnel writes back is appended after them.
 * Registered for every test and the start command in src/test/resources/robolectric.properties.
 */
package com.example.stubs

import android.net.VpnService
import android.os.ParcelFileDescriptor
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList

@Implements(VpnService.Builder::class)
class ShadowVpnServiceBuilder {

    /** What one Builder was given, and the device file its establish() opened. */
    class TunConfig {
        var session: String? = null
        var mtu = 0
        val addresses = mutableListOf<String>()
        val routes = mutableListOf<String>()
        val dnsServers = mutableListOf<String>()
        val allowedApps = mutableListOf<String>()
        val disallowedApps = mutableListOf<String>()
        var deviceFile: File? = null
        var descriptor: ParcelFileDescriptor? = null
    }

    @RealObject
    private lateinit var builder: VpnService.Builder
    private val config = TunConfig()

    @Implementation
    fun setSession(session: String): VpnService.Builder = builder.also { config.session = session }

    @Implementation
    fun setMtu(mtu: Int): VpnService.Builder = builder.also { config.mtu = mtu }

    @Implementation
    fun addAddress(address: String, prefixLength: Int): VpnService.Builder =
        builder.also { config.addresses += "$address/$prefixLength" }

    @Implementation
    fun addRoute(address: String, prefixLength: Int): VpnService.Builder =
        builder.also { config.routes += "$address/$prefixLength" }

    @Implementation
    fun addDnsServer(address: String): VpnService.Builder = builder.also { config.dnsServers += address }

    /** As on a device: the package must be installed, and allowed and disallowed lists exclude each other. */
    @Implementation
    fun addAllowedApplication(packageName: String): VpnService.Builder {
        if (config.disallowedApps.isNotEmpty()) throw UnsupportedOperationException("addDisallowedApplication already called")
        checkInstalled(packageName)
        return builder.also { config.allowedApps += packageName }
    }

    @Implementation
    fun addDisallowedApplication(packageName: String): VpnService.Builder {
        if (config.allowedApps.isNotEmpty()) throw UnsupportedOperationException("addAllowedApplication already called")
        checkInstalled(packageName)
        return builder.also { config.disallowedApps += packageName }
    }

    private fun checkInstalled(packageName: String) {
        RuntimeEnvironment.getApplication().packageManager.getApplicationInfo(packageName, 0)
    }

    @Implementation
    fun establish(): ParcelFileDescriptor {
        val file = File.createTempFile("tun", ".dev").apply { deleteOnExit() }
        val descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_WRITE)
        config.deviceFile = file
        config.descriptor = descriptor
        last = config
        established += config
        return descriptor
    }

    companion object {
        /** The configuration of the last established interface. */
        @Volatile
        @JvmStatic
        var last: TunConfig? = null

        /** Every interface established so far, oldest first. */
        @JvmStatic
        val established = CopyOnWriteArrayList<TunConfig>()
    }
}
