/*
 * Severity tags for LogEntry, which prints the constant name, for example WARNING.
 */
package com.example.data.model

enum class LogLevel {
    INFO, SUCCESS, WARNING, ERROR, DEBUG
}
