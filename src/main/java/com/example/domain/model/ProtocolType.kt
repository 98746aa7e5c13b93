/*
 * Lists connection protocols with a display label and a flag for whether each is implemented, and
 * parses text into one of them.
 */
package com.example.domain.model

enum class ProtocolType(val displayName: String, val isImplemented: Boolean) {
    SSH("SSH", true),
    SSH_WEBSOCKET("SSH WebSocket", true),
    SSH_SSL_TLS("SSH SSL/TLS", true),
    VMESS("VMess", true),
    VLESS("VLESS", false),
    TROJAN("Trojan", false),
    SHADOWSOCKS("Shadowsocks", false),
    SOCKS5("SOCKS5", true),
    HTTP_PROXY("HTTP Proxy", true),
    WIREGUARD("WireGuard", false),
    OPENVPN("OpenVPN", false);

    companion object {
        fun fromString(value: String): ProtocolType {
            // Matches the enum name or the display label ignoring case, so "ssh websocket" and
            // "SSH_WEBSOCKET" both give SSH_WEBSOCKET, and unmatched text also falls back to
            // SSH_WEBSOCKET.
            return entries.find { it.name.equals(value, ignoreCase = true) || it.displayName.equals(value, ignoreCase = true) }
                ?: SSH_WEBSOCKET // Default
        }
    }
}
