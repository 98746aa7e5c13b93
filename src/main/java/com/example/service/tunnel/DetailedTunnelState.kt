package com.example.service.tunnel

/**
 * Fine-grained steps of a tunnel session, read by the UI from VpnConnectionState.detailedState.
 */
enum class DetailedTunnelState {
    IDLE,
    STARTING,
    RESOLVING,
    CONNECTING,
    TLS_HANDSHAKING,
    WEBSOCKET_HANDSHAKING,
    SSH_HANDSHAKING,
    TUNNEL_ESTABLISHED,
    RETRY_WAIT,
    ERROR,
    STOPPED
}
