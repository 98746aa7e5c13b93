/*
 * Immutable connection snapshot; every field has a default, so a no-argument instance describes a
 * disconnected, idle tunnel with no profile or error.
 */
package com.example.domain.model

import com.example.service.tunnel.DetailedTunnelState

data class VpnConnectionState(
    val status: ConnectionStatus = ConnectionStatus.DISCONNECTED,
    val detailedState: DetailedTunnelState = DetailedTunnelState.IDLE,
    val activeProfile: TunnelProfile? = null,
    val stats: ConnectionStats = ConnectionStats(),
    val errorMessage: String? = null,
    val failedLayer: String? = null
)
