/*
 * Holds the server statistics response read from JSON, each property bound to the snake_case key
 * named in its Json annotation. Every property is nullable and defaults to null, so a key missing
 * from the payload leaves that property null.
 */
package com.example.data.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * generateAdapter makes Moshi use a dedicated adapter class like the ServerLocationDto one instead
 * of reflection; ramPercent is a Double, the three totals are Int and the rest are strings.
 */
@JsonClass(generateAdapter = true)

data class ServerStatsResponse(
    @Json(name = "status") val status: String? = null,
    @Json(name = "server_ip") val serverIp: String? = null,
    @Json(name = "active_connections") val activeConnections: String? = null,
    @Json(name = "cpu") val cpu: String? = null,
    @Json(name = "cpu_cores") val cpuCores: String? = null,
    @Json(name = "ram") val ram: String? = null,
    @Json(name = "ram_percent") val ramPercent: Double? = null,
    @Json(name = "server_locations") val serverLocations: List<ServerLocationDto>? = null,
    @Json(name = "uptime") val uptime: String? = null,
    @Json(name = "domain_ssh") val domainSsh: String? = null,
    @Json(name = "domain_vmess") val domainVmess: String? = null,
    @Json(name = "domain_trojan") val domainTrojan: String? = null,
    @Json(name = "domain_vless") val domainVless: String? = null,
    @Json(name = "domain_grpc") val domainGrpc: String? = null,
    @Json(name = "domain_store") val domainStore: String? = null,
    @Json(name = "total_products") val totalProducts: Int? = null,
    @Json(name = "total_orders_completed") val totalOrdersCompleted: Int? = null,
    @Json(name = "total_registered_users") val totalRegisteredUsers: Int? = null,
    @Json(name = "total_ram") val totalRam: String? = null
)
