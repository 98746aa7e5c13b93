/*
 * Contract for a tunnel implementation. establish brings a tunnel up for a profile over the given
 * TUN descriptor and reports progress through logCallback. terminate tears the tunnel down, and
 * isRunning and getStats report its state.
 */
package com.example.service.tunnel

import android.os.ParcelFileDescriptor
import com.example.domain.model.ProtocolType
import com.example.domain.model.TunnelProfile
import com.example.domain.model.VpnSettings

interface TunnelProtocol {
    val protocolType: ProtocolType
    fun isRunning(): Boolean
    fun getStats(): TunnelStats

    @Throws(TunnelException.ProtocolException::class)
    suspend fun establish(
        profile: TunnelProfile,
        tunInterface: ParcelFileDescriptor,
        settings: VpnSettings,
        logCallback: (String) -> Unit
    ): Boolean

    suspend fun terminate()
}
