/*
 * Runs the device VPN as a foreground service that loads a tunnel profile and settings, builds a
 * TUN interface, passes it to a protocol object from the factory, and publishes progress through a
 * process-wide state flow. Start, stop and revoke requests each bump a session generation counter.
 * Every asynchronous step (connect, retry, stats loop, stop) captures that generation and quits
 * once it has changed, so only the newest request acts. startVpnInternal runs the connect
 * sequence, failures go to handleConnectionFailure for backoff retries, startStatsMonitoring polls
 * the live protocol each second, and stopVpnInternal tears everything down; network callbacks
 * registered in onCreate can trigger a reconnect or a stop.
 */
package com.example.service.vpn

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.VpnService
import android.os.Build
import android.os.ParcelFileDescriptor
import androidx.core.app.NotificationCompat
import com.example.MainActivity
import com.example.R
import com.example.data.database.AppDatabase
import com.example.data.repository.LogRepository
import com.example.data.repository.SettingsRepository
import com.example.data.repository.TunnelRepositoryImpl
import com.example.domain.model.AppRoutingMode
import com.example.domain.model.ConnectionStats
import com.example.domain.model.ConnectionStatus
import com.example.domain.model.DnsMode
import com.example.domain.model.TunnelProfile
import com.example.domain.model.VpnConnectionState
import com.example.domain.model.VpnSettings
import com.example.security.CryptoManager
import com.example.service.tunnel.DetailedTunnelState
import com.example.service.tunnel.ModularProtocolFactory
import com.example.service.tunnel.TunnelException
import com.example.service.tunnel.TunnelProtocol
import com.squareup.moshi.Moshi
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update

class TunnelVpnService : VpnService() {

    /**
     * All background work runs in this scope. onDestroy cancels it, which ends every connect,
     * retry, stats and stop coroutine still running.
     */
    private val serviceScope = CoroutineScope(Dispatchers.Default + Job())
    
    /**
     * Lazy, so the system service is looked up on first use, after the service context is
     * attached, and not during construction.
     */
    private val connectivityManager by lazy {
        getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    }

    /**
     * TUN descriptor of the current session. It is set after a successful establish and closed by
     * the next connect attempt or by stopVpnInternal.
     */
    private var vpnInterface: ParcelFileDescriptor? = null
    /**
     * The stats loop reads this object for isRunning and getStats. A new attempt or a stop
     * terminates it, and a stop also sets it to null.
     */
    private var activeProtocol: TunnelProtocol? = null
    /**
     * Last profile loaded by a connect attempt. Retries and network-available reconnects reuse its
     * id, and stopVpnInternal does not clear it.
     */
    private var activeProfile: TunnelProfile? = null
    
    private var connectionJob: Job? = null
    private var statsJob: Job? = null
    /**
     * Retries made since the last successful connect. It is compared against settings.retryCount
     * and reset to 0 only once a tunnel reaches CONNECTED.
     */
    private var reconnectCount = 0

    /**
     * Registered in onCreate for any network that has the internet capability. A gained network
     * can trigger a reconnect, and a lost one can trigger a retry or a stop.
     */
    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            LogRepository.info("[VPN] Network interface available.")
            handleNetworkAvailable()
        }

        override fun onLost(network: Network) {
            LogRepository.warning("[VPN] Network interface lost.")
            handleNetworkLost()
        }
    }

    companion object {
        const val ACTION_START = "com.example.service.vpn.START"
        const val ACTION_STOP = "com.example.service.vpn.STOP"
        const val EXTRA_PROFILE_ID = "extra_profile_id"

        private const val CHANNEL_ID = "nordvale_vpn_channel"
        private const val NOTIFICATION_ID = 10101

        /**
         * Every update goes through copy, so fields an update does not name keep their previous
         * values across stages.
         */
        private val _connectionState = MutableStateFlow(VpnConnectionState())
        val connectionState: StateFlow<VpnConnectionState> = _connectionState.asStateFlow()

        /**
         * Set to true at the start of each connect attempt and false when a stop coroutine runs.
         * Retries, network reactions and the stats loop all check it before acting.
         */
        val isServiceRunning = AtomicBoolean(false)
        /**
         * Bumped by each start, stop, revoke, network-loss retry and network-available reconnect.
         * For example, a start captures 1 and a stop then bumps the counter to 2, so the start's
         * later check (1 != 2) aborts it.
         */
        private val activeSessionGeneration = AtomicLong(0)

        /**
         * On API 26 and later the service must call startForeground soon after
         * startForegroundService. startVpnInternal does this at the start of its coroutine.
         */
        fun startVpn(context: Context, profileId: Long) {
            val intent = Intent(context, TunnelVpnService::class.java).apply {
                action = ACTION_START
                putExtra(EXTRA_PROFILE_ID, profileId)
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent)
            } else {
                context.startService(intent)
            }
        }

        /**
         * Delivers ACTION_STOP through onStartCommand of the running instance. If no instance is
         * running, the platform creates one just to handle the stop.
         */
        fun stopVpn(context: Context) {
            val intent = Intent(context, TunnelVpnService::class.java).apply {
                action = ACTION_STOP
            }
            context.startService(intent)
        }
    }

    override fun onCreate() {
        super.onCreate()
        // On API 26 and later the channel must exist before the first notification is posted, so
        // it is created before any start command is handled.
        createNotificationChannel()
        registerNetworkCallback()
    }

    /**
     * A null or unknown action does nothing. START_NOT_STICKY means the system does not recreate
     * the service after killing it.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val action = intent?.action
        when (action) {
            ACTION_START -> {
                // A missing extra gives -1, and startVpnInternal treats any id of 0 or less as a
                // request for the default profile.
                val profileId = intent?.getLongExtra(EXTRA_PROFILE_ID, -1L) ?: -1L
                val gen = activeSessionGeneration.incrementAndGet()
                startVpnInternal(profileId, gen)
            }
            ACTION_STOP -> {
                // The bump comes before the stop so that stopVpnInternal captures the new value.
                // Work still in flight then aborts, and only a later start can cancel this stop.
                activeSessionGeneration.incrementAndGet()
                stopVpnInternal("Dihentikan oleh pengguna", true)
            }
        }
        return START_NOT_STICKY
    }

    override fun onRevoke() {
        super.onRevoke()
        LogRepository.warning("[VPN] VPN permission revoked by system or user.")
        // Revocation follows the same path as a user stop, so the published status ends as
        // DISCONNECTED and not ERROR.
        activeSessionGeneration.incrementAndGet()
        stopVpnInternal("Izin VPN dicabut oleh sistem", true)
    }

    /**
     * Runs the whole connect sequence in one IO coroutine. Every failure path either calls
     * stopVpnInternal or schedules a retry, and the generation checks make a superseded attempt
     * exit without touching shared state.
     */
    private fun startVpnInternal(profileId: Long, gen: Long) {
        // Cancellation is cooperative, so an older job may still run until its next suspension
        // point. The generation checks below cover that window.
        connectionJob?.cancel()
        statsJob?.cancel()

        connectionJob = serviceScope.launch(Dispatchers.IO) {
            try {
                // The forwarding loop outlives the cancelled job, so a new attempt (a start, a
                // retry or a reconnect) first closes the previous connection and TUN interface.
                activeProtocol?.terminate()
                vpnInterface?.close()
                // Set before any loading so that a failure while reading the database or settings
                // still passes the isServiceRunning check in handleConnectionFailure and can
                // retry.
                isServiceRunning.set(true)
                _connectionState.update {
                    it.copy(status = ConnectionStatus.CONNECTING, detailedState = DetailedTunnelState.STARTING, errorMessage = null, failedLayer = null)
                }
                // Called before the database work to satisfy the foreground-start deadline that
                // startForegroundService imposes.
                startForegroundCompat("Menghubungkan ke server tunnel...")

                // 1. Load profile & settings
                val database = AppDatabase.getInstance(applicationContext)
                val cryptoManager = CryptoManager()
                val moshi = Moshi.Builder().build()
                val repository = TunnelRepositoryImpl(database.profileDao(), cryptoManager, moshi)
                val settingsRepo = SettingsRepository(applicationContext)
                
                // first() takes a single snapshot of the settings, so changes made later do not
                // affect this session until the next attempt.
                val vpnSettings = settingsRepo.settingsFlow.first()
                
                // For example, an id of -1 or a stored id that no longer exists ends with the
                // default profile. If even that is missing, the defaults are created and the
                // default is read again.
                var profile = if (profileId > 0) {
                    repository.getProfileById(profileId)
                } else {
                    repository.getDefaultProfile()
                }

                if (profile == null) {
                    repository.ensureDefaultProfilesExist()
                    profile = repository.getDefaultProfile()
                }

                // 2. Verify generation match
                if (!isActive || gen != activeSessionGeneration.get()) {
                    LogRepository.info("[VPN] Stale connection attempt aborted.")
                    return@launch
                }

                if (profile == null) {
                    val err = "Tidak ada profil konfigurasi tunnel yang dipilih."
                    LogRepository.error("[VPN] $err")
                    _connectionState.update {
                        it.copy(status = ConnectionStatus.ERROR, detailedState = DetailedTunnelState.ERROR, errorMessage = err, failedLayer = "CONFIGURATION")
                    }
                    // userStop false keeps the ERROR status and message in the published state, so
                    // the reason stays visible after teardown.
                    stopVpnInternal(err, false)
                    return@launch
                }

                activeProfile = profile
                _connectionState.update { it.copy(activeProfile = profile) }
                LogRepository.info("[VPN] Profile: ${profile.name} [${profile.protocol.displayName}]")
                LogRepository.info("[VPN] Target: ${profile.server}:${profile.port} (TLS: ${profile.tls}, WS: ${profile.websocket})")

                // 3. Establish Virtual Tun Interface
                val builder = establishTunInterface(profile, vpnSettings)
                if (builder == null) {
                    val err = "Gagal membuat virtual TUN interface pada sistem."
                    LogRepository.error("[VPN] $err")
                    _connectionState.update {
                        it.copy(status = ConnectionStatus.ERROR, detailedState = DetailedTunnelState.ERROR, errorMessage = err, failedLayer = "TUN_INTERFACE")
                    }
                    stopVpnInternal(err, false)
                    return@launch
                }

                vpnInterface = builder

                // 4. Create protocol implementation via factory
                val protocolInstance = ModularProtocolFactory.create(profile.protocol)
                activeProtocol = protocolInstance

                // 5. Establish the tunnel protocol
                LogRepository.info("[VPN] Memulai protokol: ${profile.protocol.displayName}")
                // Each progress line goes both to the log and to the parser that advances
                // detailedState. This is how intermediate stages reach the UI while establish is
                // still running.
                val established = protocolInstance.establish(profile, builder, vpnSettings) { msg ->
                    LogRepository.info(msg)
                    updateDetailedStateFromLog(msg)
                }

                // The local instance and descriptor are closed here and the fields are left alone,
                // because a newer session may already own or replace them.
                if (!isActive || gen != activeSessionGeneration.get()) {
                    LogRepository.info("[VPN] Session superseded during establish.")
                    protocolInstance.terminate()
                    builder.close()
                    return@launch
                }

                if (established) {
                    LogRepository.success("[VPN] state=TUNNEL_ESTABLISHED status=CONNECTED")
                    _connectionState.update {
                        it.copy(status = ConnectionStatus.CONNECTED, detailedState = DetailedTunnelState.TUNNEL_ESTABLISHED, errorMessage = null, failedLayer = null)
                    }
                    updateNotification("Terhubung: ${profile.name} (${profile.server})")
                    
                    // Start speed & stats monitoring
                    startStatsMonitoring(gen)
                    reconnectCount = 0
                } else {
                    val err = "Protokol tunnel ditolak oleh remote server."
                    LogRepository.error("[VPN] $err")
                    _connectionState.update {
                        it.copy(status = ConnectionStatus.ERROR, detailedState = DetailedTunnelState.ERROR, errorMessage = err, failedLayer = "PROTOCOL")
                    }
                    stopVpnInternal(err, false)
                }

            } catch (e: Exception) {
                // Coroutine cancellation (a newer start or a stop) is ended quietly, without
                // setting an error state or scheduling a retry.
                if (e is CancellationException) {
                    LogRepository.info("[VPN] Connection job cancelled cleanly.")
                    return@launch
                }
                
                // A TunnelException carries the layer that failed. Any other exception is reported
                // as NETWORK.
                val failedLayer = if (e is TunnelException) e.failedLayer else "NETWORK"
                val errMsg = e.localizedMessage ?: "Koneksi gagal"
                LogRepository.error("[VPN] state=ERROR layer=$failedLayer error=$errMsg")
                
                _connectionState.update {
                    it.copy(status = ConnectionStatus.ERROR, detailedState = DetailedTunnelState.ERROR, errorMessage = errMsg, failedLayer = failedLayer)
                }
                
                // Automatic retry sequence
                handleConnectionFailure(gen, errMsg)
            }
        }
    }

    /**
     * Checks the markers in order and takes the first match. For example, a line with
     * "state=TLS_HANDSHAKING" sets TLS_HANDSHAKING, and a line with no marker leaves detailedState
     * unchanged.
     */
    private fun updateDetailedStateFromLog(msg: String) {
        val newDetailed = when {
            msg.contains("state=RESOLVING") -> DetailedTunnelState.RESOLVING
            msg.contains("state=TCP_CONNECTING") -> DetailedTunnelState.CONNECTING
            msg.contains("state=TLS_HANDSHAKING") -> DetailedTunnelState.TLS_HANDSHAKING
            msg.contains("state=WEBSOCKET_HANDSHAKING") -> DetailedTunnelState.WEBSOCKET_HANDSHAKING
            msg.contains("state=SSH_HANDSHAKING") -> DetailedTunnelState.SSH_HANDSHAKING
            msg.contains("state=TUNNEL_ESTABLISHED") -> DetailedTunnelState.TUNNEL_ESTABLISHED
            else -> null
        }
        if (newDetailed != null) {
            _connectionState.update { it.copy(detailedState = newDetailed) }
        }
    }

    /**
     * Decides between stopping and retrying. It stops when the service is no longer running,
     * auto-reconnect is off, or the retry budget is used up; otherwise it waits and restarts the
     * same profile under the same generation.
     */
    private fun handleConnectionFailure(gen: Long, errorMsg: String) {
        serviceScope.launch(Dispatchers.IO) {
            val settingsRepo = SettingsRepository(applicationContext)
            val settings = settingsRepo.settingsFlow.first()

            if (!isServiceRunning.get() || !settings.autoReconnect || reconnectCount >= settings.retryCount) {
                LogRepository.info("[VPN] Tidak ada retry lanjutan.")
                stopVpnInternal(errorMsg, false)
                return@launch
            }

            // Incremented before the delay is computed, so the first retry uses a shift of 0.
            reconnectCount++
            // Exponential backoff: 1s, 2s, 4s, 8s, up to 16s
            val delaySeconds = (1L shl (reconnectCount - 1)).coerceAtMost(16L)
            
            LogRepository.warning("[VPN] Auto-reconnect percobaan $reconnectCount/${settings.retryCount} dalam $delaySeconds detik...")
            _connectionState.update {
                it.copy(detailedState = DetailedTunnelState.RETRY_WAIT)
            }
            
            delay(delaySeconds * 1000L)
            
            // This re-checks after the delay because a stop or newer start during the wait changes
            // the generation. The retry reuses gen so it stays current. If no profile was ever
            // assigned, no retry happens and the service stops.
            if (isServiceRunning.get() && gen == activeSessionGeneration.get()) {
                // Returning stopVpnInternal's Unit result ends the coroutine after scheduling the
                // stop.
                val profileId = activeProfile?.id ?: return@launch stopVpnInternal(errorMsg, false)
                startVpnInternal(profileId, gen)
            }
        }
    }

    /**
     * Configures and opens the TUN interface from the profile and settings. Every exception from
     * establish is turned into a null return, which the caller reports as a TUN_INTERFACE error.
     */
    private fun establishTunInterface(profile: TunnelProfile, settings: VpnSettings): ParcelFileDescriptor? {
        val builder = Builder()
            .setSession("Nordvale Tunnel - ${profile.name}")
        
        // MTU setting
        val mtu = if (profile.mtu in 1200..1500) profile.mtu else settings.mtu
        builder.setMtu(mtu)
        
        // Addresses
        builder.addAddress("10.8.0.2", 24)
        builder.addRoute("0.0.0.0", 0)

        // DNS Servers routing
        when (settings.dnsMode) {
            DnsMode.AUTOMATIC -> {
                // A blank profile DNS uses the fixed fallback, and a second server is always added
                // in this mode.
                val dns = if (profile.dns.isNotBlank()) profile.dns else "1.1.1.1"
                builder.addDnsServer(dns)
                builder.addDnsServer("8.8.8.8")
            }
            DnsMode.CLOUDFLARE -> {
                builder.addDnsServer("1.1.1.1")
                builder.addDnsServer("1.0.0.1")
            }
            DnsMode.GOOGLE -> {
                builder.addDnsServer("8.8.8.8")
                builder.addDnsServer("8.8.4.4")
            }
            DnsMode.QUAD9 -> {
                builder.addDnsServer("9.9.9.9")
                builder.addDnsServer("149.112.112.112")
            }
            // With both custom fields blank, no DNS server is added at all.
            DnsMode.CUSTOM -> {
                if (settings.customPrimaryDns.isNotBlank()) {
                    builder.addDnsServer(settings.customPrimaryDns)
                }
                if (settings.customSecondaryDns.isNotBlank()) {
                    builder.addDnsServer(settings.customSecondaryDns)
                }
            }
        }

        // IPv6 configuration
        if (settings.enableIpv6) {
            try {
                builder.addAddress("fd00::2", 64)
                builder.addRoute("::", 0)
            } catch (e: Exception) {
                LogRepository.warning("IPv6 configuration skipped: ${e.message}")
            }
        }

        // Application Routing
        val pm = packageManager
        when (settings.appRoutingMode) {
            AppRoutingMode.ALL_APPS -> {}
            // Each package is looked up first. A name that is not installed throws
            // NameNotFoundException and is skipped, and the remaining entries still apply.
            AppRoutingMode.SELECTED_APPS -> {
                val packages = settings.routedPackages
                packages.forEach { pkg ->
                    try {
                        pm.getPackageInfo(pkg, 0)
                        builder.addAllowedApplication(pkg)
                    } catch (e: PackageManager.NameNotFoundException) {
                        // Skipped
                    }
                }
            }
            AppRoutingMode.EXCLUDED_APPS -> {
                val packages = settings.routedPackages
                packages.forEach { pkg ->
                    try {
                        pm.getPackageInfo(pkg, 0)
                        builder.addDisallowedApplication(pkg)
                    } catch (e: PackageManager.NameNotFoundException) {
                        // Skipped
                    }
                }
            }
        }

        // Keep this app's own traffic outside the tunnel
        // The Builder rejects a disallowed app after allowed apps were added. In SELECTED_APPS
        // mode with at least one allowed package this call throws and is ignored, and the app
        // stays out of the tunnel only by not being on the allowed list.
        try {
            builder.addDisallowedApplication(packageName)
        } catch (e: Exception) {
            // Ignored
        }

        return try {
            // The platform's establish can return null, for example when the app has not been
            // prepared as the VPN; that null is passed straight to the caller.
            builder.establish()
        } catch (e: Exception) {
            LogRepository.error("TUN establishment failed: ${e.message}")
            null
        }
    }

    /**
     * Polls the protocol once per tick and publishes duration and speed. It also detects a tunnel
     * that has died and hands it to the retry path.
     */
    private fun startStatsMonitoring(gen: Long) {
        statsJob?.cancel()
        statsJob = serviceScope.launch(Dispatchers.IO) {
            var elapsed = 0L
            var lastTx = 0L
            var lastRx = 0L

            // Each tick waits about one second, so elapsed counts ticks and the byte deltas below
            // act as bytes per tick.
            while (isActive && isServiceRunning.get() && gen == activeSessionGeneration.get()) {
                delay(1000L)
                elapsed++

                // A tunnel that failed or was closed by the remote counts as a connection failure.
                if (activeProtocol?.isRunning() == false && isActive && isServiceRunning.get() && gen == activeSessionGeneration.get()) {
                    val err = "Koneksi tunnel terputus."
                    _connectionState.update {
                        it.copy(status = ConnectionStatus.ERROR, detailedState = DetailedTunnelState.ERROR, errorMessage = err, failedLayer = "NETWORK")
                    }
                    handleConnectionFailure(gen, err)
                    break
                }

                val stats = activeProtocol?.getStats()
                val currentTx = stats?.txBytes ?: 0L
                val currentRx = stats?.rxBytes ?: 0L

                // For example, lastTx 10000 and currentTx 14096 give 4096. If the counter drops
                // (say to 1200), the result is clamped to 0 instead of going negative.
                val txSpeed = (currentTx - lastTx).coerceAtLeast(0L)
                val rxSpeed = (currentRx - lastRx).coerceAtLeast(0L)

                lastTx = currentTx
                lastRx = currentRx

                _connectionState.update {
                    it.copy(
                        stats = it.stats.copy(
                            durationSeconds = elapsed,
                            uploadSpeedBps = txSpeed,
                            downloadSpeedBps = rxSpeed,
                            totalUploadBytes = currentTx,
                            totalDownloadBytes = currentRx,
                            pingMs = stats?.pingMs ?: 0L,
                            country = activeProfile?.server?.takeIf { it.isNotBlank() } ?: "---",
                            isp = if (activeProfile?.name?.contains("ID", ignoreCase = true) == true) "Indonesia" else "Singapore",
                            publicIp = "Nordvale Server"
                        )
                    )
                }
            }
        }
    }

    /**
     * The generation is bumped before the retry, which invalidates the running stats loop and any
     * older attempt. The retry then carries the new value.
     */
    private fun handleNetworkLost() {
        if (!isServiceRunning.get()) return
        
        serviceScope.launch(Dispatchers.IO) {
            val settingsRepo = SettingsRepository(applicationContext)
            val settings = settingsRepo.settingsFlow.first()
            // Uses the same condition as the retry gate in handleConnectionFailure, so exhausted
            // retries lead straight to an ERROR stop.
            if (settings.autoReconnect && reconnectCount < settings.retryCount) {
                val gen = activeSessionGeneration.incrementAndGet()
                handleConnectionFailure(gen, "Network lost")
            } else {
                LogRepository.error("[VPN] Koneksi terputus. Jaringan lokal tidak tersedia.")
                _connectionState.update {
                    it.copy(status = ConnectionStatus.ERROR, detailedState = DetailedTunnelState.ERROR, errorMessage = "Network lost", failedLayer = "NETWORK")
                }
                stopVpnInternal("Network lost", false)
            }
        }
    }

    private fun handleNetworkAvailable() {
        // Acts only after a failure while the service is still running. The generation bump
        // happens before the profile check.
        if (isServiceRunning.get() && _connectionState.value.status == ConnectionStatus.ERROR) {
            LogRepository.info("[VPN] Jaringan kembali tersedia. Mencoba menghubungkan kembali...")
            val gen = activeSessionGeneration.incrementAndGet()
            val profileId = activeProfile?.id ?: return
            startVpnInternal(profileId, gen)
        }
    }

    /**
     * Tears down in a fixed order: the running flag, then jobs, protocol, interface, published
     * state and foreground. Each teardown step swallows its own exception so the next one still
     * runs.
     */
    private fun stopVpnInternal(reason: String, userStop: Boolean) {
        // A start that arrives before this runs bumps the generation and closes the old tunnel
        // itself, so this stop is dropped instead of tearing down the new session.
        val gen = activeSessionGeneration.get()
        serviceScope.launch(Dispatchers.IO) {
            if (gen != activeSessionGeneration.get()) return@launch
            LogRepository.info("[VPN] Mematikan VPN Service: $reason")
            // Cleared first so that retries, network callbacks and the stats loop see the stop
            // before the slower teardown finishes.
            isServiceRunning.set(false)
            
            connectionJob?.cancel()
            statsJob?.cancel()
            
            try {
                activeProtocol?.terminate()
            } catch (e: Exception) {}
            activeProtocol = null
            
            try {
                vpnInterface?.close()
            } catch (e: Exception) {}
            vpnInterface = null

            _connectionState.update {
                // A user stop or revoke publishes DISCONNECTED and STOPPED. Other stops keep the
                // current status, which is usually ERROR, and stats are reset in both cases.
                it.copy(
                    status = if (userStop) ConnectionStatus.DISCONNECTED else it.status,
                    detailedState = if (userStop) DetailedTunnelState.STOPPED else it.detailedState,
                    stats = ConnectionStats()
                )
            }

            try {
                stopForeground(STOP_FOREGROUND_REMOVE)
            } catch (e: Exception) {}
            // Ends the service, which leads to onDestroy unregistering the network callback and
            // cancelling serviceScope.
            stopSelf()
            LogRepository.info("[VPN] VPN Service dihentikan dengan bersih.")
        }
    }

    /**
     * Also serves to replace the notification text while the service is already in the foreground.
     */
    private fun startForegroundCompat(content: String) {
        val notification = createNotification(content)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            try {
                // Request the special-use foreground service type
                startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
            } catch (e: Exception) {
                // Fall back to the call without a service type
                startForeground(NOTIFICATION_ID, notification)
            }
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }
    }

    private fun createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Low importance keeps the ongoing status notification silent.
            val channel = NotificationChannel(
                CHANNEL_ID,
                "Nordvale Tunnel Connection",
                NotificationManager.IMPORTANCE_LOW
            ).apply {
                description = "Status koneksi tunnel VPN"
                setShowBadge(false)
            }
            val nm = getSystemService(NotificationManager::class.java)
            nm?.createNotificationChannel(channel)
        }
    }

    private fun createNotification(content: String): Notification {
        val intent = Intent(this, MainActivity::class.java)
        // Request codes 0 and 1 keep the open and disconnect PendingIntents distinct.
        // FLAG_IMMUTABLE is required for PendingIntents on API 31 and later.
        val pendingIntent = PendingIntent.getActivity(
            this, 0, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // The Disconnect action goes through onStartCommand with ACTION_STOP, so it behaves
        // exactly like stopVpn.
        val disconnectIntent = Intent(this, TunnelVpnService::class.java).apply {
            action = ACTION_STOP
        }
        val disconnectPendingIntent = PendingIntent.getService(
            this, 1, disconnectIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("Nordvale Tunnel")
            .setContentText(content)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentIntent(pendingIntent)
            .addAction(0, "Disconnect", disconnectPendingIntent)
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()
    }

    private fun updateNotification(content: String) {
        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Posting under the same id replaces the foreground notification in place.
        nm.notify(NOTIFICATION_ID, createNotification(content))
    }

    private fun registerNetworkCallback() {
        val request = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .build()
        try {
            // The platform calls onAvailable for matching networks that already exist when this
            // registers. While status is not ERROR, that call does nothing.
            connectivityManager.registerNetworkCallback(request, networkCallback)
        } catch (e: Exception) {
            LogRepository.warning("Gagal mendaftarkan network callback: ${e.message}")
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        try {
            // Unregistering before the scope is cancelled stops new callbacks from launching work
            // into a dead scope.
            connectivityManager.unregisterNetworkCallback(networkCallback)
        } catch (e: Exception) {}
        serviceScope.cancel()
    }
}
