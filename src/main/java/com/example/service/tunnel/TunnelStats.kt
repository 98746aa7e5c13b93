/*
 * Immutable snapshot of byte counters and ping that getStats returns.
 */
package com.example.service.tunnel

data class TunnelStats(
    val txBytes: Long,
    val rxBytes: Long,
    val pingMs: Long
)
