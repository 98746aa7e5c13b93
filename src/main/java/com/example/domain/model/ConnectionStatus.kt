/*
 * Lists the four states a connection can be reported in.
 */
package com.example.domain.model

enum class ConnectionStatus {
    DISCONNECTED,
    CONNECTING,
    CONNECTED,
    ERROR
}
