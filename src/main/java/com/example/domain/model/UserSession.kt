/*
 * Immutable user identity and token, where isLoggedIn defaults to false.
 */
package com.example.domain.model

data class UserSession(
    val email: String,
    val name: String,
    val googleId: String,
    val avatarUrl: String = "",
    val token: String = "",
    val isLoggedIn: Boolean = false
)
