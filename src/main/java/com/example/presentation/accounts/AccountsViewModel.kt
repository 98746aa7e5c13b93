/*
 * Backs an accounts screen: it mirrors the stored user session, loads that user's store accounts,
 * and turns a chosen account into an active tunnel profile. Each public action launches its own
 * coroutine in viewModelScope and reports its outcome as text through userMessage. Sign-in saves
 * the returned session before reloading the accounts for its email, while sign-out clears both the
 * session and the cached list. Store calls raise isLoading for their duration.
 */
package com.example.presentation.accounts

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.api.ApiResult
import com.example.data.repository.RullzyeStoreRepositoryImpl
import com.example.data.repository.SettingsRepository
import com.example.domain.model.ProtocolType
import com.example.domain.model.TunnelProfile
import com.example.domain.model.UserAccount
import com.example.domain.model.UserSession
import com.example.domain.repository.RullzyeStoreRepository
import com.example.domain.repository.TunnelRepository
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class AccountsViewModel(
    private val settingsRepository: SettingsRepository,
    private val storeRepository: RullzyeStoreRepository = RullzyeStoreRepositoryImpl(),
    private val tunnelRepository: TunnelRepository
) : ViewModel() {

    /**
     * Until the repository emits, collectors see a session with blank fields; upstream collection
     * continues for 5 seconds after the last subscriber leaves.
     */
    val userSession: StateFlow<UserSession> = settingsRepository.userSessionFlow
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), UserSession(email = "", name = "", googleId = ""))

    private val _accounts = MutableStateFlow<List<UserAccount>>(emptyList())
    val accounts: StateFlow<List<UserAccount>> = _accounts.asStateFlow()

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    /**
     * With no replay, a message emitted while nothing collects is dropped rather than delivered
     * later.
     */
    private val _userMessage = MutableSharedFlow<String>()
    val userMessage: SharedFlow<String> = _userMessage.asSharedFlow()

    init {
        viewModelScope.launch {
            // Auto-load default store accounts even if not logged in (Guest/Default view)
            val session = settingsRepository.userSessionFlow.first()
            loadAccounts(session.email)
        }
    }

    fun loadAccounts(email: String) {
        viewModelScope.launch {
            _isLoading.value = true
            // An empty or whitespace-only email, such as the blank initial session, falls back to
            // the guest address.
            val targetEmail = if (email.isBlank()) "guest@store.example" else email
            when (val result = storeRepository.getMyAccounts(targetEmail)) {
                is ApiResult.Success -> {
                    _accounts.value = result.data
                }
                is ApiResult.Error -> {
                    // On error the previously loaded list stays in place; only the message is
                    // shown.
                    _userMessage.emit(result.message)
                }
                ApiResult.Loading -> Unit
            }
            _isLoading.value = false
        }
    }

    fun signInWithGoogle(email: String, name: String, googleId: String, avatarUrl: String) {
        viewModelScope.launch {
            _isLoading.value = true
            when (val result = storeRepository.authenticateGoogle(email, name, googleId, avatarUrl)) {
                is ApiResult.Success -> {
                    val session = result.data
                    settingsRepository.saveUserSession(
                        email = session.email,
                        name = session.name,
                        googleId = session.googleId,
                        avatarUrl = session.avatarUrl,
                        token = session.token
                    )
                    // loadAccounts starts a separate coroutine, so the welcome message below does
                    // not wait for the list to arrive.
                    loadAccounts(session.email)
                    _userMessage.emit("Welcome, ${session.name}!")
                }
                is ApiResult.Error -> {
                    _userMessage.emit(result.message)
                }
                ApiResult.Loading -> Unit
            }
            _isLoading.value = false
        }
    }

    fun signOut() {
        viewModelScope.launch {
            // Clearing the stored session also makes userSession fall back to the repository's
            // signed-out value.
            settingsRepository.clearUserSession()
            _accounts.value = emptyList()
            _userMessage.emit("Logged out.")
        }
    }

    /**
     * The profile name combines protocol and location, e.g. protocol "SSH" and location "SG" give
     * "SSH (SG)"; server also fills sni and host.
     */
    fun connectAccount(account: UserAccount, onConnected: (Long) -> Unit) {
        viewModelScope.launch {
            // Map the store account to a TunnelProfile
            val profile = TunnelProfile(
                name = "${account.protocol} (${account.location})",
                protocol = ProtocolType.fromString(account.protocol),
                server = account.server,
                port = account.port,
                username = account.username,
                password = account.password,
                sni = account.server,
                host = account.server,
                path = "/ssh",
                tls = true,
                websocket = true,
                isDefault = true
            )
            val profileId = tunnelRepository.saveProfile(profile)
            // The id returned by saveProfile is needed here, so saving must finish before the
            // profile can be made the default.
            tunnelRepository.setDefaultProfile(profileId)
            _userMessage.emit("Profile created & activated: ${profile.name}")
            // The callback runs only after the profile is saved and set as default, receiving the
            // new profile id.
            onConnected(profileId)
        }
    }
}
