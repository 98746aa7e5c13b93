/*
 * Lists the DNS presets, each pairing a display label with a primary and a secondary resolver
 * address, and maps a stored name back to a preset.
 */
package com.example.domain.model

enum class DnsMode(val displayName: String, val primary: String, val secondary: String) {
    AUTOMATIC("Automatic (Default)", "1.1.1.1", "8.8.8.8"),
    CLOUDFLARE("Cloudflare", "1.1.1.1", "1.0.0.1"),
    GOOGLE("Google DNS", "8.8.8.8", "8.8.4.4"),
    QUAD9("Quad9", "9.9.9.9", "149.112.112.112"),
    /**
     * CUSTOM has no addresses of its own, because both its fields are empty strings.
     */
    CUSTOM("Custom DNS", "", "");

    companion object {
        fun fromString(name: String?): DnsMode {
            // Matches the constant name, not displayName, and ignores case. For example, "quad9"
            // gives QUAD9, while "Google DNS", null or unknown text falls back to AUTOMATIC.
            return entries.find { it.name.equals(name, ignoreCase = true) } ?: AUTOMATIC
        }
    }
}
