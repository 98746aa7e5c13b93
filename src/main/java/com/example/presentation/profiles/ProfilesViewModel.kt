/*
 * Holds profile screen state over a TunnelRepository: a live profile list, a stream of one-shot
 * user messages, and the profile open in the edit dialog. Each action launches in viewModelScope,
 * calls the repository, then emits a message for the UI. A null editingProfile means no dialog is
 * open; opening sets it, and saving or closing clears it.
 */
package com.example.presentation.profiles

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.example.domain.model.ProtocolType
import com.example.domain.model.TunnelProfile
import com.example.domain.repository.TunnelRepository

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class ProfilesViewModel(
    private val tunnelRepository: TunnelRepository
) : ViewModel() {

    /**
     * The upstream stays collected for 5000 ms after the last subscriber leaves, so short gaps
     * such as rotation don't restart it; emptyList shows until the first emission.
     */
    val profiles: StateFlow<List<TunnelProfile>> = tunnelRepository.getAllProfiles()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /**
     * With no replay or buffer, a message emitted while nothing collects is dropped; with a
     * collector present, emit waits for it.
     */
    private val _userMessage = MutableSharedFlow<String>()
    val userMessage: SharedFlow<String> = _userMessage.asSharedFlow()

    private val _editingProfile = MutableStateFlow<TunnelProfile?>(null)
    val editingProfile: StateFlow<TunnelProfile?> = _editingProfile.asStateFlow()

    /**
     * Seeds the dialog with a new profile preset for SSH over WebSocket with TLS on port 443 and
     * blank credentials.
     */
    fun openNewProfileDialog() {
        _editingProfile.value = TunnelProfile(
            name = "My Tunnel Config",
            protocol = ProtocolType.SSH_WEBSOCKET,
            host = "ssh.tunnel-vendor.example",
            port = 443,
            username = "",
            password = "",
            sni = "ssh.tunnel-vendor.example",
            server = "ssh.tunnel-vendor.example",
            path = "/ssh",
            websocket = true,
            tls = true
        )
    }

    fun openEditProfileDialog(profile: TunnelProfile) {
        _editingProfile.value = profile
    }

    fun closeEditDialog() {
        _editingProfile.value = null
    }

    fun saveProfile(profile: TunnelProfile) {
        viewModelScope.launch {
            tunnelRepository.saveProfile(profile)
            _userMessage.emit("Profile saved successfully.")
            // Cleared only after the save and the message emit return, so the dialog closes once
            // the save has completed.
            _editingProfile.value = null
        }
    }

    fun deleteProfile(id: Long) {
        viewModelScope.launch {
            tunnelRepository.deleteProfile(id)
            _userMessage.emit("Profile deleted.")
        }
    }

    fun duplicateProfile(id: Long) {
        viewModelScope.launch {
            tunnelRepository.duplicateProfile(id)
            _userMessage.emit("Profile duplicated.")
        }
    }

    fun setDefaultProfile(id: Long) {
        viewModelScope.launch {
            tunnelRepository.setDefaultProfile(id)
            _userMessage.emit("Default profile updated.")
        }
    }

    fun exportProfile(profile: TunnelProfile, onResult: (String) -> Unit) {
        viewModelScope.launch {
            try {
                // onResult runs before the success message; if the export throws, onResult is
                // never called and the failure text is emitted instead.
                val encryptedJson = tunnelRepository.exportProfileToJson(profile, true)
                onResult(encryptedJson)
                _userMessage.emit("Profile exported (.rztunnel encrypted).")
            } catch (e: Exception) {
                _userMessage.emit("Failed to export: ${e.message}")
            }
        }
    }

    fun importProfile(content: String) {
        viewModelScope.launch {
            try {
                val importedProfile = tunnelRepository.importProfileFromJson(content)
                _userMessage.emit("Imported profile '${importedProfile.name}' successfully.")
            } catch (e: Exception) {
                // Falls back to fixed text when the exception carries no localized message.
                _userMessage.emit("Import failed: ${e.localizedMessage ?: "Invalid file"}")
            }
        }
    }
}
