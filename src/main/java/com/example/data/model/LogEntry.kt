/*
 * Holds one log line with its level and epoch-millisecond timestamp, and renders it as "[HH:mm:ss]
 * [LEVEL] message".
 */
package com.example.data.model

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

data class LogEntry(
    val id: Long = System.nanoTime(),
    val timestamp: Long = System.currentTimeMillis(),
    val level: LogLevel = LogLevel.INFO,
    val message: String
) {
    fun formattedTime(): String {
        // A new formatter is made on each call, so the output follows the device locale and
        // default time zone.
        val sdf = SimpleDateFormat("HH:mm:ss", Locale.getDefault())
        return sdf.format(Date(timestamp))
    }

    fun toDisplayString(): String {
        return "[${formattedTime()}] [${level}] $message"
    }
}
