/*
 * Immutable record of one account's connection details and status.
 */
package com.example.domain.model

/**
 * vmessConfig stays null unless supplied, and expiredDate is an unparsed string.
 */
data class UserAccount(
    val id: String,
    val protocol: String,
    val location: String,
    val server: String,
    val port: Int = 443,
    val username: String,
    val password: String = "",
    val expiredDate: String,
    val status: AccountStatus = AccountStatus.ACTIVE,
    val vmessConfig: String? = null
)
