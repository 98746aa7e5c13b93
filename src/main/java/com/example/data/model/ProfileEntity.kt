package com.example.data.model

import com.example.domain.model.ProtocolType
import com.example.domain.model.TunnelProfile

/**
 * Defaults apply only when an argument is omitted, and createdAt and updatedAt each read the clock
 * separately, so they can differ slightly.
 */
data class ProfileEntity(
    val id: Long = 0,
    val name: String,
    val protocol: String,
    val server: String,
    val port: Int,
    val username: String = "",
    val password: String = "",
    val host: String = "",
    val sni: String = "",
    val path: String = "/ssh",
    val tls: Boolean = true,
    val websocket: Boolean = true,
    val customPayload: String = "",
    val dns: String = "1.1.1.1",
    val mtu: Int = 1500,
    val proxy: String = "",
    val isDefault: Boolean = false,
    val createdAt: Long = System.currentTimeMillis(),
    val updatedAt: Long = System.currentTimeMillis()
) {
    /**
     * Copies every field one to one, except protocol, which ProtocolType.fromString resolves from
     * the stored string.
     */
    fun toDomain(): TunnelProfile {
        return TunnelProfile(
            id = id,
            name = name,
            protocol = ProtocolType.fromString(protocol),
            server = server,
            port = port,
            username = username,
            password = password,
            host = host,
            sni = sni,
            path = path,
            tls = tls,
            websocket = websocket,
            customPayload = customPayload,
            dns = dns,
            mtu = mtu,
            proxy = proxy,
            isDefault = isDefault,
            createdAt = createdAt,
            updatedAt = updatedAt
        )
    }

    companion object {
        /**
         * Carries over the domain id and both timestamps, so the constructor's defaults for them
         * are not used here.
         */
        fun fromDomain(profile: TunnelProfile): ProfileEntity {
            return ProfileEntity(
                id = profile.id,
                name = profile.name,
                protocol = profile.protocol.name,
                server = profile.server,
                port = profile.port,
                username = profile.username,
                password = profile.password,
                host = profile.host,
                sni = profile.sni,
                path = profile.path,
                tls = profile.tls,
                websocket = profile.websocket,
                customPayload = profile.customPayload,
                dns = profile.dns,
                mtu = profile.mtu,
                proxy = profile.proxy,
                isDefault = profile.isDefault,
                createdAt = profile.createdAt,
                updatedAt = profile.updatedAt
            )
        }
    }
}
