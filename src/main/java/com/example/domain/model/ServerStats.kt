/*
 * Snapshot of server health and capacity figures; every field has a default, so ServerStats() with
 * no arguments yields a complete sample value.
 */
package com.example.domain.model

data class ServerStats(
    val isOnline: Boolean = true,
    val serverIp: String = "ssh.server.example",
    val locations: List<String> = listOf("Singapore", "Indonesia"),
    val cpuUsagePercent: Int = 24,
    val ramUsagePercent: Int = 48,
    val latencyMs: Int = 18,
    val uptime: String = "99.98%",
    val bandwidth: String = "1 Gbps Port"
)
