/*
 * Snapshot of connection metrics; numeric fields default to zero and text fields to "---".
 */
package com.example.domain.model

data class ConnectionStats(
    val durationSeconds: Long = 0,
    val uploadSpeedBps: Long = 0,
    val downloadSpeedBps: Long = 0,
    val totalUploadBytes: Long = 0,
    val totalDownloadBytes: Long = 0,
    val pingMs: Long = 0,
    val publicIp: String = "---",
    val country: String = "---",
    val isp: String = "---"
)
