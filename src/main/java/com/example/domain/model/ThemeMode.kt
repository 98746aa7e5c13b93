/*
 * Theme choice parsed by name ignoring case, where null or unknown text gives SYSTEM.
 */
package com.example.domain.model

enum class ThemeMode {
    SYSTEM, LIGHT, DARK;

    companion object {
        fun fromString(name: String?): ThemeMode {
            return entries.find { it.name.equals(name, ignoreCase = true) } ?: SYSTEM
        }
    }
}
