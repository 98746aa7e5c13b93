package com.example.service.tunnel

import com.example.domain.model.ProtocolType

/**
 * Picks the TunnelProtocol implementation for a profile's protocol type.
 */
object ModularProtocolFactory {

    fun create(type: ProtocolType): TunnelProtocol = when {
        type == ProtocolType.VMESS -> VmessTunnelProtocol()
        type.isImplemented -> SshTunnelProtocol(type)
        else -> throw TunnelException.ProtocolException(
            type.name,
            "Protokol ${type.displayName} belum didukung."
        )
    }
}
