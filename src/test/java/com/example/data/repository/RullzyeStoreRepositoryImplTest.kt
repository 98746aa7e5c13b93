/*
 * Tests RullzyeStoreRepositoryImpl on the plain JVM with no network. A java.lang.reflect.Proxy
 * implements RullzyeApiService, so each call returns or throws whatever a lambda gives for the
 * method's name. Real loopback sockets supply the reachable and unreachable cases for the stats
 * fallback. The tests cover the mapping of a stats response, the fallback to a reachability probe,
 * and a blank public IP.
 */
package com.example.data.repository

import com.example.data.api.ApiResult
import com.example.data.api.RullzyeApiService
import com.example.data.model.IpCheckResponse
import com.example.data.model.ServerLocationDto
import com.example.data.model.ServerStatsResponse
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import retrofit2.Response
import java.lang.reflect.Proxy
import java.net.ServerSocket

class RullzyeStoreRepositoryImplTest {

    /** An API whose calls answer from [answer]; unlisted calls throw. */
    private fun api(answer: (String) -> Any): RullzyeApiService =
        Proxy.newProxyInstance(javaClass.classLoader, arrayOf(RullzyeApiService::class.java)) { _, method, _ ->
            answer(method.name)
        } as RullzyeApiService

    @Test
    fun mapsStatsResponse() = runBlocking {
        val body = ServerStatsResponse(
            status = "success", serverIp = "10.0.0.9", cpu = " 37% ", ramPercent = 61.8, uptime = "3d",
            totalRam = "8 GB RAM", serverLocations = listOf(ServerLocationDto("Tokyo", "JP", ping = "23 ms"))
        )
        // Worked mapping: status "success" gives isOnline true, and cpu " 37% " becomes 37 once
        // trimmed and stripped of %. ramPercent 61.8 is truncated to 61, not rounded to 62. The
        // location becomes "Tokyo (JP)", ping "23 ms" gives 23, and totalRam passes through
        // unchanged as bandwidth.
        val stats = (RullzyeStoreRepositoryImpl(api { Response.success(body) }).getServerStats() as ApiResult.Success).data
        assertEquals(true, stats.isOnline)
        assertEquals(37, stats.cpuUsagePercent)
        assertEquals(61, stats.ramUsagePercent)
        assertEquals(listOf("Tokyo (JP)"), stats.locations)
        assertEquals(23, stats.latencyMs)
        assertEquals("8 GB RAM", stats.bandwidth)
    }

    @Test
    fun failedStatsCallFallsBackToReachabilityThenErrorsWhenUnreachable() = runBlocking {
        // Every API call throws IOException, which pushes getServerStats onto its reachability
        // fallback.
        val failing = RullzyeStoreRepositoryImpl(api { throw java.io.IOException("down") })
        // The repository takes the probe's host and port from these system properties. Their
        // earlier values are kept here so finally can put them back.
        val oldHost = System.getProperty("rullzye.server.host")
        val oldPort = System.getProperty("rullzye.server.port")
        try {
            // Port 0 lets the OS pick a free port. While the listener is open a connection to it
            // succeeds, so the fallback returns Success with the host as serverIp and "Server
            // Online" as uptime.
            ServerSocket(0).use { listener ->
                System.setProperty("rullzye.server.host", "127.0.0.1")
                System.setProperty("rullzye.server.port", listener.localPort.toString())
                val stats = (failing.getServerStats() as ApiResult.Success).data
                assertEquals("127.0.0.1", stats.serverIp)
                assertEquals("Server Online", stats.uptime)
            }
            // The socket is bound and closed at once, so nothing listens on that port. The probe
            // then fails and the result is Error.
            val closedPort = ServerSocket(0).use { it.localPort }
            System.setProperty("rullzye.server.port", closedPort.toString())
            assertTrue(failing.getServerStats() is ApiResult.Error)
        } finally {
            System.setProperty("rullzye.server.host", oldHost)
            System.setProperty("rullzye.server.port", oldPort)
        }
    }

    @Test
    fun blankPublicIpIsAnError() = runBlocking {
        // The call itself succeeds and a country is present, but a query of only whitespace still
        // makes the result an Error.
        val repo = RullzyeStoreRepositoryImpl(api { Response.success(IpCheckResponse(query = " ", country = "SG")) })
        assertTrue(repo.checkPublicIp() is ApiResult.Error)
    }
}
