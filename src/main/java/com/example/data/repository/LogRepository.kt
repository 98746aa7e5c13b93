/*
 * Keeps an in-memory log as an immutable list inside a StateFlow, so collectors see every new
 * snapshot. log redacts password values, appends an entry and drops the oldest entries beyond
 * maxEntries. The level shortcuts all route through log.
 */
package com.example.data.repository

import com.example.data.model.LogEntry
import com.example.data.model.LogLevel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Centralized in-memory log repository.
 */
object LogRepository {
    private val _logs = MutableStateFlow<List<LogEntry>>(emptyList())
    val logs: StateFlow<List<LogEntry>> = _logs.asStateFlow()

    // Maximum number of log entries kept
    private var maxEntries = 250

    /**
     * Lowering the limit trims at once; raising it does not bring back dropped entries, and a
     * limit of 0 leaves every later list empty.
     */
    fun setMaxEntries(count: Int) {
        maxEntries = count
        trimIfNeeded()
    }

    fun log(level: LogLevel, message: String) {
        val sanitizedMessage = redactSensitive(message)
        val newEntry = LogEntry(level = level, message = sanitizedMessage)
        
        // update retries the lambda when another thread changes the list meanwhile, so concurrent
        // calls do not lose entries. With 250 entries, adding one gives 251, and takeLast keeps
        // the newest 250.
        _logs.update { current ->
            val updated = current + newEntry
            if (updated.size > maxEntries) {
                updated.takeLast(maxEntries)
            } else {
                updated
            }
        }
    }

    fun info(message: String) = log(LogLevel.INFO, message)
    fun success(message: String) = log(LogLevel.SUCCESS, message)
    fun warning(message: String) = log(LogLevel.WARNING, message)
    fun error(message: String) = log(LogLevel.ERROR, message)
    fun debug(message: String) = log(LogLevel.DEBUG, message)

    fun clear() {
        _logs.value = emptyList()
    }

    fun exportLogsAsString(): String {
        // Entries are joined oldest first, one per line; with no entries the result is an empty
        // string.
        return _logs.value.joinToString("\n") { it.toDisplayString() }
    }

    private fun trimIfNeeded() {
        _logs.update { current ->
            if (current.size > maxEntries) {
                current.takeLast(maxEntries)
            } else {
                current
            }
        }
    }

    /**
     * Matching ignores case, but the replacement is lowercase: "a=1&Password=x y" becomes
     * "a=1&password=*** y". A JSON "password" field with a non-empty string value becomes
     * "password":"***".
     */
    private fun redactSensitive(text: String): String {
        // Redact password=value parameters
        var result = text.replace(Regex("password=([^&\\s]+)", RegexOption.IGNORE_CASE), "password=***")
        // Redact JSON "password" fields
        result = result.replace(Regex("\"password\"\\s*:\\s*\"[^\"]+\"", RegexOption.IGNORE_CASE), "\"password\":\"***\"")
        return result
    }
}
