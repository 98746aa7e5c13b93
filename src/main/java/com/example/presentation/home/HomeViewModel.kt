/*
 * Backs the home screen. It mirrors the VPN service's connection state, picks an active tunnel
 * profile from the repository's profile stream, and loads server stats and public IP details from
 * the store repository. Each result is kept in a private MutableStateFlow and published read-only,
 * and boolean flags are set around the stats refresh and diagnostic runs. The init block starts
 * profile collection before both loads. Until the profile stream has emitted a non-empty list,
 * toggleVpn does nothing and runConnectionDiagnostics returns early.
 */
package com.example.presentation.home

import android.content.Context
import android.net.VpnService
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.api.ApiResult
import com.example.data.repository.LogRepository
import com.example.data.repository.RullzyeStoreRepositoryImpl
import com.example.data.repository.SettingsRepository
import com.example.domain.model.ConnectionStatus
import com.example.domain.model.ServerStats
import com.example.domain.model.TunnelProfile
import com.example.domain.model.VpnConnectionState
import com.example.domain.repository.RullzyeStoreRepository
import com.example.domain.repository.TunnelRepository
import com.example.service.tunnel.TunnelDiagnosticRunner
import com.example.service.vpn.TunnelVpnService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn

/**
 * If no store repository is passed, a new RullzyeStoreRepositoryImpl is built with its default
 * constructor.
 */
class HomeViewModel(
    private val tunnelRepository: TunnelRepository,
    private val storeRepository: RullzyeStoreRepository = RullzyeStoreRepositoryImpl()
) : ViewModel() {

    /**
     * This is the service's companion-level flow, shared with the service rather than owned by
     * this view model, so its value can change without any call from here.
     */
    val vpnState: StateFlow<VpnConnectionState> = TunnelVpnService.connectionState

    /**
     * WhileSubscribed keeps the upstream alive only while collected, but the init collector
     * subscribes for the whole viewModelScope lifetime. The first value is the empty list.
     */
    private val profiles = tunnelRepository.getAllProfiles()
        .stateIn(
            scope = viewModelScope,
            started = SharingStarted.WhileSubscribed(5000),
            initialValue = emptyList()
        )

    private val _activeProfile = MutableStateFlow<TunnelProfile?>(null)
    val activeProfile: StateFlow<TunnelProfile?> = _activeProfile.asStateFlow()

    private val _serverStats = MutableStateFlow(ServerStats())
    val serverStats: StateFlow<ServerStats> = _serverStats.asStateFlow()

    private val _publicIpInfo = MutableStateFlow<Triple<String, String, String>?>(null)
    val publicIpInfo: StateFlow<Triple<String, String, String>?> = _publicIpInfo.asStateFlow()

    private val _isRefreshingStats = MutableStateFlow(false)
    val isRefreshingStats: StateFlow<Boolean> = _isRefreshingStats.asStateFlow()

    private val _diagnosticReport = MutableStateFlow<TunnelDiagnosticRunner.DiagnosticReport?>(null)
    val diagnosticReport: StateFlow<TunnelDiagnosticRunner.DiagnosticReport?> = _diagnosticReport.asStateFlow()

    private val _isRunningDiagnostic = MutableStateFlow(false)
    val isRunningDiagnostic: StateFlow<Boolean> = _isRunningDiagnostic.asStateFlow()

    init {
        // Keep active profile reference updated from the flow of all profiles
        viewModelScope.launch {
            // Selection: the first profile with isDefault, otherwise the first profile, otherwise
            // null. For example, [A, B(default)] gives B, [A, B] gives A, and the initial empty
            // list gives null.
            profiles.collect { list ->
                _activeProfile.value = list.find { it.isDefault } ?: list.firstOrNull()
            }
        }

        // Load initial server stats
        loadServerStats()

        // Check current public IP details on entry
        checkPublicIp()
    }

    fun loadServerStats() {
        viewModelScope.launch {
            // The flag goes up before the request and down after it. A non-success result leaves
            // the previous stats in place.
            _isRefreshingStats.value = true
            val result = storeRepository.getServerStats()
            if (result is ApiResult.Success) {
                _serverStats.value = result.data
            }
            _isRefreshingStats.value = false
        }
    }

    fun checkPublicIp() {
        // Runs on the IO dispatcher. Only a success replaces the value, so it stays null until a
        // lookup first succeeds.
        viewModelScope.launch(Dispatchers.IO) {
            val result = storeRepository.checkPublicIp()
            if (result is ApiResult.Success) {
                _publicIpInfo.value = result.data
            }
        }
    }

    /**
     * Runs connection diagnostics for the active profile and publishes the report.
     */
    fun runConnectionDiagnostics(context: Context) {
        // The profile is read before launching, so the diagnostics use the profile active at call
        // time even if the selection changes during the run.
        val profile = activeProfile.value ?: return
        viewModelScope.launch(Dispatchers.IO) {
            _isRunningDiagnostic.value = true
            // The application context is used for the repository, and only the first emission of
            // its settings flow is read.
            val settingsRepo = SettingsRepository(context.applicationContext)
            val settings = settingsRepo.settingsFlow.first()
            // Each progress message from the runner is forwarded to the log repository.
            val report = TunnelDiagnosticRunner.runDiagnostics(profile, settings) { 
                LogRepository.info(it)
            }
            _diagnosticReport.value = report
            _isRunningDiagnostic.value = false
        }
    }

    /**
     * Null is the same state as before any diagnostic has run.
     */
    fun clearDiagnosticReport() {
        _diagnosticReport.value = null
    }

    /**
     * Toggles the VPN service connection.
     * If connected/connecting, stop the service.
     * Otherwise, with an active profile, request VPN permission if needed or start the service.
     */
    fun toggleVpn(context: Context, onPermissionRequired: () -> Unit) {
        // CONNECTED or CONNECTING stops the service, and every other status takes the start path.
        val currentState = vpnState.value.status
        if (currentState == ConnectionStatus.CONNECTED || currentState == ConnectionStatus.CONNECTING) {
            TunnelVpnService.stopVpn(context)
        } else {
            val profile = activeProfile.value
            if (profile != null) {
                // Check VPN permission
                val intent = VpnService.prepare(context)
                // A non-null intent from VpnService.prepare means user consent is still needed.
                // Only the callback runs, and the service is not started in this call.
                if (intent != null) {
                    onPermissionRequired()
                } else {
                    // Permission granted. Start with active profile
                    TunnelVpnService.startVpn(context, profile.id)
                }
            }
        }
    }

    /**
     * Connects with a particular profile explicitly
     */
    fun connectWithProfile(context: Context, profileId: Long) {
        // VPN permission is not checked here
        TunnelVpnService.startVpn(context, profileId)
    }
}
