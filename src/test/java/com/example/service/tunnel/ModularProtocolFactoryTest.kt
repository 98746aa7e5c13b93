/*
 * Checks that ModularProtocolFactory.create maps protocol types to their tunnel classes, and that
 * a type with no implementation throws a ProtocolException naming that type as its failed layer.
 */
package com.example.service.tunnel

import com.example.domain.model.ProtocolType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class ModularProtocolFactoryTest {

    @Test
    fun picksImplementationPerProtocol() {
        val ssh = ModularProtocolFactory.create(ProtocolType.SSH_SSL_TLS)
        assertTrue(ssh is SshTunnelProtocol)
        // The created instance reports the type it was created for.
        assertEquals(ProtocolType.SSH_SSL_TLS, ssh.protocolType)
        assertTrue(ModularProtocolFactory.create(ProtocolType.VMESS) is VmessTunnelProtocol)
    }

    @Test
    fun unimplementedProtocolFailsAtItsOwnLayer() {
        val e = assertThrows(TunnelException.ProtocolException::class.java) {
            ModularProtocolFactory.create(ProtocolType.WIREGUARD)
        }
        // failedLayer is the enum constant's name, so the error points at the protocol itself.
        assertEquals("WIREGUARD", e.failedLayer)
    }
}
