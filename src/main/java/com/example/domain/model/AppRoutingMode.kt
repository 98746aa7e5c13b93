/*
 * Routing choices with display labels; fromString matches constant names ignoring case and returns
 * ALL_APPS for null or unknown names.
 */
package com.example.domain.model

enum class AppRoutingMode(val displayName: String) {
    ALL_APPS("All Applications"),
    SELECTED_APPS("Selected Applications Only"),
    EXCLUDED_APPS("Exclude Selected Applications");

    companion object {
        fun fromString(name: String?): AppRoutingMode {
            return entries.find { it.name.equals(name, ignoreCase = true) } ?: ALL_APPS
        }
    }
}
