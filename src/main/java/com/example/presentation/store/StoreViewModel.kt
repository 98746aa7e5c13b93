/*
 * Holds the store screen's state: the product list, a loading flag, the chosen category, one-off
 * user messages and the account from a successful trial claim. Products load once on construction
 * and can be reloaded later, and repository errors are emitted as messages. A trial claim goes
 * through the store repository. On success it builds an SSH WebSocket profile from the returned
 * account, saves it through the tunnel repository and makes it the default. The trial account
 * stays in state until dismissTrialDialog clears it.
 */
package com.example.presentation.store

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.example.data.api.ApiResult
import com.example.data.repository.RullzyeStoreRepositoryImpl
import com.example.domain.model.Product
import com.example.domain.model.ProtocolType
import com.example.domain.model.TunnelProfile
import com.example.domain.model.UserAccount
import com.example.domain.repository.RullzyeStoreRepository
import com.example.domain.repository.TunnelRepository

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * storeRepository has a default value, but tunnelRepository has none and must always be supplied.
 */
class StoreViewModel(
    private val storeRepository: RullzyeStoreRepository = RullzyeStoreRepositoryImpl(),
    private val tunnelRepository: TunnelRepository
) : ViewModel() {

    private val _products = MutableStateFlow<List<Product>>(emptyList())
    val products: StateFlow<List<Product>> = _products.asStateFlow()

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    private val _selectedCategory = MutableStateFlow("ALL")
    val selectedCategory: StateFlow<String> = _selectedCategory.asStateFlow()

    /**
     * With no replay, a message emitted while nothing is collecting is dropped rather than kept
     * for later collectors.
     */
    private val _userMessage = MutableSharedFlow<String>()
    val userMessage: SharedFlow<String> = _userMessage.asSharedFlow()

    /**
     * A non-null value carries the claimed account for the UI to show, and null means there is
     * nothing to show.
     */
    private val _trialSuccessAccount = MutableStateFlow<UserAccount?>(null)
    val trialSuccessAccount: StateFlow<UserAccount?> = _trialSuccessAccount.asStateFlow()

    init {
        loadProducts()
    }

    fun loadProducts() {
        viewModelScope.launch {
            // The flag is set before the call and cleared after it on both branches, so a failed
            // load still ends with loading false.
            _isLoading.value = true
            val result = storeRepository.getProducts()
            if (result is ApiResult.Success) {
                _products.value = result.data
            } else if (result is ApiResult.Error) {
                _userMessage.emit(result.message)
            }
            _isLoading.value = false
        }
    }

    /**
     * This only records the value; the products list is not filtered here.
     */
    fun setCategory(category: String) {
        _selectedCategory.value = category
    }

    fun claimFreeTrial(userEmail: String) {
        viewModelScope.launch {
            _isLoading.value = true
            // Blank covers both empty and whitespace-only input, which is replaced by a fixed
            // guest address.
            val emailToUse = if (userEmail.isBlank()) "guest@nimbustunnel.example" else userEmail
            val result = storeRepository.createTrial(emailToUse, "SSH WebSocket", "Singapore")
            if (result is ApiResult.Success) {
                val acc = result.data
                _trialSuccessAccount.value = acc
                
                // Auto create a local profile matching the trial account
                val newProfile = TunnelProfile(
                    name = "Nimbus Trial 24H (SG)",
                    protocol = ProtocolType.SSH_WEBSOCKET,
                    host = acc.server,
                    port = acc.port,
                    username = acc.username,
                    password = acc.password,
                    server = acc.server,
                    sni = acc.server,
                    path = "/ssh",
                    websocket = true,
                    tls = true
                )
                // setDefaultProfile needs the id that saveProfile returns, so the save must finish
                // first.
                val insertedId = tunnelRepository.saveProfile(newProfile)
                tunnelRepository.setDefaultProfile(insertedId)
                _userMessage.emit("Trial 24 jam aktif! Profile baru telah dibuat otomatis.")
            } else if (result is ApiResult.Error) {
                _userMessage.emit(result.message)
            }
            _isLoading.value = false
        }
    }
    
    fun dismissTrialDialog() {
        // Resetting to null clears only the dialog state; the saved profile and its default status
        // stay.
        _trialSuccessAccount.value = null
    }
}
