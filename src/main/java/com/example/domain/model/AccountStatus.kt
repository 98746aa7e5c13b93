/*
 * Any status other than case-insensitive "ACTIVE", including null, parses as EXPIRED.
 */
package com.example.domain.model

enum class AccountStatus {
    ACTIVE,
    EXPIRED;

    companion object {
        fun fromString(status: String?): AccountStatus {
            return if (status.equals("ACTIVE", ignoreCase = true)) ACTIVE else EXPIRED
        }
    }
}
