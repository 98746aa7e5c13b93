/*
 * Immutable user preferences covering connection retries, DNS, per-app routing, appearance,
 * security and logging.
 */
package com.example.domain.model

/**
 * Fields are independent: custom DNS values and routedPackages are stored whatever dnsMode and
 * appRoutingMode say, and no numeric range is checked here.
 */
data class VpnSettings(
    val autoReconnect: Boolean = true,
    val connectionTimeoutSeconds: Int = 30,
    val retryCount: Int = 5,
    val mtu: Int = 1500,
    val dnsMode: DnsMode = DnsMode.AUTOMATIC,
    val customPrimaryDns: String = "1.1.1.1",
    val customSecondaryDns: String = "8.8.8.8",
    val appRoutingMode: AppRoutingMode = AppRoutingMode.ALL_APPS,
    val routedPackages: Set<String> = emptySet(),
    val enableIpv6: Boolean = false,
    val themeMode: ThemeMode = ThemeMode.SYSTEM,
    val biometricLock: Boolean = false,
    val hidePasswordInUi: Boolean = false,
    val encryptConfigs: Boolean = true,
    val logLevel: String = "DEBUG",
    val maxLogEntries: Int = 250
)
