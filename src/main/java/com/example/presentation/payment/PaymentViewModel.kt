/*
 * Runs a payment checkout. initiateOrder asks the store repository for an order and publishes it
 * through orderDetail. It then starts two coroutines that share that order state: a
 * once-per-second countdown to the order's expiry and a status poll every 4 seconds. Expiry, or a
 * poll reply that is not PENDING, calls stopPolling, which cancels both jobs. A PAID order has its
 * credentials turned into a saved default tunnel profile. checkPaymentStatusManually runs the same
 * status query on demand, and short texts for the UI go out through userMessage.
 */
package com.example.presentation.payment

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.example.data.api.ApiResult
import com.example.data.repository.RullzyeStoreRepositoryImpl
import com.example.domain.model.OrderDetail
import com.example.domain.model.OrderStatus
import com.example.domain.model.ProtocolType
import com.example.domain.model.TunnelProfile
import com.example.domain.repository.RullzyeStoreRepository
import com.example.domain.repository.TunnelRepository

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * storeRepository has a default instance, but tunnelRepository has none and must always be passed
 * in.
 */
class PaymentViewModel(
    private val storeRepository: RullzyeStoreRepository = RullzyeStoreRepositoryImpl(),
    private val tunnelRepository: TunnelRepository
) : ViewModel() {

    private val _orderDetail = MutableStateFlow<OrderDetail?>(null)
    val orderDetail: StateFlow<OrderDetail?> = _orderDetail.asStateFlow()

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    /**
     * 900 is only shown until the countdown's first tick replaces it with the real time left.
     */
    private val _remainingSeconds = MutableStateFlow(900L)
    val remainingSeconds: StateFlow<Long> = _remainingSeconds.asStateFlow()

    /**
     * The flow has no replay or buffer, so a message emitted while nothing is collecting is
     * dropped.
     */
    private val _userMessage = MutableSharedFlow<String>()
    val userMessage: SharedFlow<String> = _userMessage.asSharedFlow()

    /**
     * Stays null until autoCreateProfileFromOrder saves a profile, then holds the id returned by
     * saveProfile.
     */
    private val _autoImportedProfileId = MutableStateFlow<Long?>(null)
    val autoImportedProfileId: StateFlow<Long?> = _autoImportedProfileId.asStateFlow()

    /**
     * The jobs are kept so a restart cancels the old loop first and stopPolling can cancel both.
     */
    private var pollingJob: Job? = null
    private var timerJob: Job? = null

    /**
     * Create a new checkout order on our server
     */
    fun initiateOrder(productId: String, durationDays: Int, email: String, desiredUsername: String) {
        viewModelScope.launch {
            // The loading flag covers only the create call, not the later polling.
            _isLoading.value = true
            when (val res = storeRepository.createOrder(productId, durationDays, email, desiredUsername)) {
                is ApiResult.Success -> {
                    val detail = res.data
                    _orderDetail.value = detail
                    startExpiryCountdown(detail.expiredAtMillis)
                    startPolling(detail.reffId)
                }
                is ApiResult.Error -> {
                    _userMessage.emit(res.message)
                }
                // A Loading result changes nothing; the flag is still reset below.
                ApiResult.Loading -> Unit
            }
            _isLoading.value = false
        }
    }

    /**
     * Sets up a countdown timer measuring how long the payment is valid (expires in e.g. 15 mins)
     */
    private fun startExpiryCountdown(expiryMillis: Long) {
        timerJob?.cancel()
        timerJob = viewModelScope.launch {
            while (isActive) {
                val current = System.currentTimeMillis()
                // Integer division truncates, so 1500 ms left shows 1 second and 999 ms gives 0,
                // which ends the countdown.
                val diffSeconds = (expiryMillis - current) / 1000L
                if (diffSeconds <= 0L) {
                    _remainingSeconds.value = 0L
                    // copy keeps every other order field; if no order is set, the value stays
                    // null.
                    _orderDetail.value = _orderDetail.value?.copy(status = OrderStatus.EXPIRED)
                    // This also cancels the timer job that is running this code, so the break is
                    // what leaves the loop at once.
                    stopPolling()
                    break
                } else {
                    _remainingSeconds.value = diffSeconds
                }
                delay(1000)
            }
        }
    }

    /**
     * Coroutine Loop for polling payment status (every 4 seconds)
     */
    private fun startPolling(reffId: String) {
        pollingJob?.cancel()
        pollingJob = viewModelScope.launch {
            var attempts = 0
            // Once 120 attempts are used up, the loop ends without changing the order, and the
            // countdown keeps running.
            val maxAttempts = 120 // Polls up to 120 x 4 secs = 8 minutes
            
            while (isActive && attempts < maxAttempts) {
                // The wait comes before each query, so the first check happens 4 seconds after the
                // order is created.
                delay(4000) // Poll interval 4000ms (4 seconds)
                attempts++
                
                when (val res = storeRepository.getOrderStatus(reffId)) {
                    is ApiResult.Success -> {
                        val updated = res.data
                        // A PENDING reply leaves the current order untouched; any other status,
                        // such as PAID or EXPIRED, replaces it and ends polling.
                        if (updated.status != OrderStatus.PENDING) {
                            _orderDetail.value = updated
                            if (updated.status == OrderStatus.PAID) {
                                // The profile is built in its own viewModelScope coroutine, so
                                // stopPolling cancelling this job does not stop the save.
                                autoCreateProfileFromOrder(updated)
                            }
                            stopPolling()
                            break
                        }
                    }
                    is ApiResult.Error -> {
                        // Keep polling
                    }
                    ApiResult.Loading -> Unit
                }
            }
        }
    }

    /**
     * Manually trigger status check
     */
    fun checkPaymentStatusManually() {
        // Without an order there is nothing to query, and no message is sent.
        val reff = _orderDetail.value?.reffId ?: return
        viewModelScope.launch {
            _userMessage.emit("Memeriksa status pembayaran ke server...")
            when (val res = storeRepository.getOrderStatus(reff)) {
                is ApiResult.Success -> {
                    val upd = res.data
                    // As in polling, a PENDING reply keeps the current order and its QR code.
                    if (upd.status != OrderStatus.PENDING) _orderDetail.value = upd
                    if (upd.status == OrderStatus.PAID) {
                        autoCreateProfileFromOrder(upd)
                        // Only PAID stops the jobs here; other non-PENDING statuses replace the
                        // order but leave the timer and poll running.
                        stopPolling()
                        _userMessage.emit("Pembayaran berhasil diverifikasi!")
                    } else if (upd.status == OrderStatus.PENDING) {
                        _userMessage.emit("Pembayaran masih dalam proses (menunggu verifikasi bank)")
                    } else {
                        _userMessage.emit("Status pesanan: ${upd.status.name}")
                    }
                }
                is ApiResult.Error -> _userMessage.emit(res.message)
                ApiResult.Loading -> Unit
            }
        }
    }

    /**
     * Creates a tunnel profile from the order credentials and makes it the default one
     */
    fun autoCreateProfileFromOrder(order: OrderDetail) {
        // An order without credentials creates no profile and sends no message.
        val creds = order.credentials ?: return
        viewModelScope.launch {
            // A protocol name containing vmess in any case picks the vmess SNI and path; every
            // other protocol gets the SSH defaults.
            val isVmess = creds.protocol.contains("vmess", ignoreCase = true)
            
            // Default SNI / Host domain per protocol
            val domainSni = if (isVmess) {
                "vpn.tunnelshop.example"
            } else {
                "ssh.tunnelshop.example"
            }
            
            // A raw IP or the default SSH host falls back to the default domain for SNI / Host
            val hostString = if (creds.server != "ssh.tunnelshop.example" && !creds.server.matches(Regex("\\d+\\.\\d+\\.\\d+\\.\\d+"))) {
                creds.server
            } else {
                domainSni
            }

            val profile = TunnelProfile(
                name = "Tunnelshop ${creds.protocol} (${creds.location})",
                protocol = ProtocolType.fromString(creds.protocol),
                server = creds.server.ifBlank { "ssh.tunnelshop.example" },
                port = creds.port,
                username = creds.username,
                password = creds.password,
                sni = hostString,
                host = hostString,
                path = if (isVmess) "/vmess" else "/ssh",
                tls = true,
                isDefault = true
            )
            
            // The id returned by saveProfile is then used to mark the profile as default and is
            // published to the UI.
            val newId = tunnelRepository.saveProfile(profile)
            tunnelRepository.setDefaultProfile(newId)
            
            _autoImportedProfileId.value = newId
            _userMessage.emit("Profile '${profile.name}' berhasil dibuat otomatis!")
        }
    }

    /**
     * Despite the name, this cancels both the poll and the countdown; calling it again with null
     * jobs does nothing.
     */
    fun stopPolling() {
        pollingJob?.cancel()
        pollingJob = null
        timerJob?.cancel()
        timerJob = null
    }

    /**
     * Clearing the ViewModel cancels both loops and drops their references.
     */
    override fun onCleared() {
        super.onCleared()
        stopPolling()
    }
}
