package com.example.data.model

/**
 * Konstanta konfigurasi server.
 */
object ServerConstants {
    /**
     * Domain VPN.
     */
    const val DOMAIN_VPN_SNI = "vpn.tunnel-service.example"

    /**
     * Domain SSH-WS — untuk koneksi SSH/WS langsung.
     */
    const val DOMAIN_SSH_WS = "ssh.tunnel-service.example"

    /**
     * Host server — alias untuk DOMAIN_SSH_WS.
     */
    const val SERVER_HOST_IP = DOMAIN_SSH_WS
}
