/*
 * Exposes persisted VPN settings to a settings screen and passes each user change to
 * SettingsRepository. The settings StateFlow mirrors the repository's flow, and a separate shared
 * flow carries short confirmation texts after some writes. Each update method launches a coroutine
 * on viewModelScope, so it returns before the write finishes.
 */
package com.example.presentation.settings

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.repository.LogRepository
import com.example.data.repository.SettingsRepository
import com.example.domain.model.AppRoutingMode
import com.example.domain.model.DnsMode
import com.example.domain.model.ThemeMode
import com.example.domain.model.VpnSettings
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class SettingsViewModel(
    private val settingsRepository: SettingsRepository
) : ViewModel() {

    /**
     * Holds default VpnSettings() until the repository emits, and stops collecting 5 seconds after
     * the last subscriber leaves.
     */
    val settings: StateFlow<VpnSettings> = settingsRepository.settingsFlow
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), VpnSettings())

    /**
     * With no replay or buffer, a message emitted while nothing collects is dropped, and emit
     * waits until every current collector takes it.
     */
    private val _userMessage = MutableSharedFlow<String>()
    val userMessage: SharedFlow<String> = _userMessage.asSharedFlow()

    fun updateAutoReconnect(enabled: Boolean) {
        viewModelScope.launch {
            settingsRepository.updateAutoReconnect(enabled)
            // Emitted only after the repository call returns, so the message follows the write;
            // for example, enabled=false yields "Auto reconnect: OFF".
            _userMessage.emit("Auto reconnect: ${if (enabled) "ON" else "OFF"}")
        }
    }

    fun updateConnectionTimeout(seconds: Int) {
        viewModelScope.launch {
            settingsRepository.updateConnectionTimeout(seconds)
        }
    }

    fun updateRetryCount(count: Int) {
        viewModelScope.launch {
            settingsRepository.updateRetryCount(count)
        }
    }

    fun updateMtu(mtu: Int) {
        viewModelScope.launch {
            settingsRepository.updateMtu(mtu)
        }
    }

    fun updateThemeMode(mode: ThemeMode) {
        viewModelScope.launch {
            settingsRepository.updateThemeMode(mode)
        }
    }

    fun updateDns(mode: DnsMode, primary: String, secondary: String) {
        viewModelScope.launch {
            settingsRepository.updateDns(mode, primary, secondary)
            _userMessage.emit("DNS updated to ${mode.displayName}")
        }
    }

    fun updateAppRouting(mode: AppRoutingMode, packages: Set<String>) {
        viewModelScope.launch {
            settingsRepository.updateAppRouting(mode, packages)
            _userMessage.emit("App routing saved (${packages.size} apps)")
        }
    }

    fun updateSecurity(biometric: Boolean, hidePassword: Boolean, encryptConfigs: Boolean) {
        viewModelScope.launch {
            settingsRepository.updateSecuritySettings(biometric, hidePassword, encryptConfigs)
        }
    }

    fun clearAllLogs() {
        // Runs on the caller's thread before the message coroutine starts.
        LogRepository.clear()
        viewModelScope.launch {
            _userMessage.emit("All logs cleared.")
        }
    }
}
