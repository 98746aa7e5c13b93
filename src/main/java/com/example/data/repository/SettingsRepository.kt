/*
 * Persists VPN, appearance, security and signed-in user data in one Preferences DataStore and
 * exposes them as two reactive flows. Both flows map the same underlying data stream, so each
 * write through an update or save method causes both to emit a freshly built snapshot. Writers are
 * suspend functions that each run one atomic edit transaction, and keys written together in a
 * single call are never seen half-applied by collectors.
 */
package com.example.data.repository

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.stringSetPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.example.domain.model.AppRoutingMode
import com.example.domain.model.DnsMode
import com.example.domain.model.ThemeMode
import com.example.domain.model.UserSession
import com.example.domain.model.VpnSettings
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * The delegate yields one DataStore per process for the "settings" file, so every instance of the
 * repository reads and writes the same store and sees the others' edits.
 */
private val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "settings")

class SettingsRepository(private val context: Context) {

    // Each emission rebuilds the whole object, filling absent keys with defaults; on a fresh store
    // this gives autoReconnect true, timeout 30, retries 5 and MTU 1500.
    val settingsFlow: Flow<VpnSettings> = context.dataStore.data.map { preferences ->
        VpnSettings(
            autoReconnect = preferences[PreferencesKeys.AUTO_RECONNECT] ?: true,
            connectionTimeoutSeconds = preferences[PreferencesKeys.CONNECTION_TIMEOUT] ?: 30,
            retryCount = preferences[PreferencesKeys.RETRY_COUNT] ?: 5,
            mtu = preferences[PreferencesKeys.MTU] ?: 1500,
            dnsMode = DnsMode.fromString(preferences[PreferencesKeys.DNS_MODE]),
            customPrimaryDns = preferences[PreferencesKeys.CUSTOM_PRIMARY_DNS] ?: "1.1.1.1",
            customSecondaryDns = preferences[PreferencesKeys.CUSTOM_SECONDARY_DNS] ?: "8.8.8.8",
            appRoutingMode = AppRoutingMode.fromString(preferences[PreferencesKeys.APP_ROUTING_MODE]),
            routedPackages = preferences[PreferencesKeys.ROUTED_PACKAGES] ?: emptySet(),
            enableIpv6 = preferences[PreferencesKeys.ENABLE_IPV6] ?: false,
            themeMode = ThemeMode.fromString(preferences[PreferencesKeys.THEME_MODE]),
            biometricLock = preferences[PreferencesKeys.BIOMETRIC_LOCK] ?: false,
            hidePasswordInUi = preferences[PreferencesKeys.HIDE_PASSWORD] ?: false,
            encryptConfigs = preferences[PreferencesKeys.ENCRYPT_CONFIGS] ?: true,
            logLevel = preferences[PreferencesKeys.LOG_LEVEL] ?: "DEBUG",
            maxLogEntries = preferences[PreferencesKeys.MAX_LOG_ENTRIES] ?: 250
        )
    }

    // Missing keys turn into empty strings rather than nulls, so consumers never need to handle
    // null fields on UserSession.
    val userSessionFlow: Flow<UserSession> = context.dataStore.data.map { preferences ->
        val email = preferences[PreferencesKeys.USER_EMAIL] ?: ""
        val name = preferences[PreferencesKeys.USER_NAME] ?: ""
        val googleId = preferences[PreferencesKeys.USER_GOOGLE_ID] ?: ""
        val avatar = preferences[PreferencesKeys.USER_AVATAR] ?: ""
        val token = preferences[PreferencesKeys.USER_TOKEN] ?: ""
        
        // Login state depends on the email alone: a saved token paired with a blank or
        // whitespace-only email still yields isLoggedIn false.
        UserSession(
            email = email,
            name = name,
            googleId = googleId,
            avatarUrl = avatar,
            token = token,
            isLoggedIn = email.isNotBlank()
        )
    }

    // edit suspends until the change is committed, after which both flows emit the new value.
    suspend fun updateAutoReconnect(enabled: Boolean) {
        context.dataStore.edit { it[PreferencesKeys.AUTO_RECONNECT] = enabled }
    }

    suspend fun updateConnectionTimeout(seconds: Int) {
        context.dataStore.edit { it[PreferencesKeys.CONNECTION_TIMEOUT] = seconds }
    }

    suspend fun updateRetryCount(count: Int) {
        context.dataStore.edit { it[PreferencesKeys.RETRY_COUNT] = count }
    }

    suspend fun updateMtu(mtu: Int) {
        context.dataStore.edit { it[PreferencesKeys.MTU] = mtu }
    }

    // All three keys are written in one transaction, so a collector never sees a new mode paired
    // with the previous addresses.
    suspend fun updateDns(mode: DnsMode, primary: String, secondary: String) {
        context.dataStore.edit {
            it[PreferencesKeys.DNS_MODE] = mode.name
            it[PreferencesKeys.CUSTOM_PRIMARY_DNS] = primary
            it[PreferencesKeys.CUSTOM_SECONDARY_DNS] = secondary
        }
    }

    // The package set replaces any earlier set outright, so callers must pass the full desired set
    // rather than only what was added.
    suspend fun updateAppRouting(mode: AppRoutingMode, packages: Set<String>) {
        context.dataStore.edit {
            it[PreferencesKeys.APP_ROUTING_MODE] = mode.name
            it[PreferencesKeys.ROUTED_PACKAGES] = packages
        }
    }

    suspend fun updateThemeMode(mode: ThemeMode) {
        context.dataStore.edit { it[PreferencesKeys.THEME_MODE] = mode.name }
    }

    // The three flags share one transaction, so a collector never sees a partial security change.
    suspend fun updateSecuritySettings(biometric: Boolean, hidePassword: Boolean, encryptConfigs: Boolean) {
        context.dataStore.edit {
            it[PreferencesKeys.BIOMETRIC_LOCK] = biometric
            it[PreferencesKeys.HIDE_PASSWORD] = hidePassword
            it[PreferencesKeys.ENCRYPT_CONFIGS] = encryptConfigs
        }
    }

    // The five fields are written together, and an empty email stores a session that still reads
    // back as logged out.
    suspend fun saveUserSession(email: String, name: String, googleId: String, avatarUrl: String, token: String) {
        context.dataStore.edit {
            it[PreferencesKeys.USER_EMAIL] = email
            it[PreferencesKeys.USER_NAME] = name
            it[PreferencesKeys.USER_GOOGLE_ID] = googleId
            it[PreferencesKeys.USER_AVATAR] = avatarUrl
            it[PreferencesKeys.USER_TOKEN] = token
        }
    }

    /**
     * Removes only the five session keys, so VPN and app settings survive sign-out. The next
     * emission has isLoggedIn false.
     */
    suspend fun clearUserSession() {
        context.dataStore.edit {
            it.remove(PreferencesKeys.USER_EMAIL)
            it.remove(PreferencesKeys.USER_NAME)
            it.remove(PreferencesKeys.USER_GOOGLE_ID)
            it.remove(PreferencesKeys.USER_AVATAR)
            it.remove(PreferencesKeys.USER_TOKEN)
        }
    }

    // The string names are the identifiers kept on disk, so renaming one leaves its old value
    // unread and the flows fall back to the default for that field.
    private object PreferencesKeys {
        val AUTO_RECONNECT = booleanPreferencesKey("auto_reconnect")
        val CONNECTION_TIMEOUT = intPreferencesKey("connection_timeout")
        val RETRY_COUNT = intPreferencesKey("retry_count")
        val MTU = intPreferencesKey("mtu")
        val DNS_MODE = stringPreferencesKey("dns_mode")
        val CUSTOM_PRIMARY_DNS = stringPreferencesKey("custom_primary_dns")
        val CUSTOM_SECONDARY_DNS = stringPreferencesKey("custom_secondary_dns")
        val APP_ROUTING_MODE = stringPreferencesKey("app_routing_mode")
        val ROUTED_PACKAGES = stringSetPreferencesKey("routed_packages")
        val ENABLE_IPV6 = booleanPreferencesKey("enable_ipv6")
        val THEME_MODE = stringPreferencesKey("theme_mode")
        val BIOMETRIC_LOCK = booleanPreferencesKey("biometric_lock")
        val HIDE_PASSWORD = booleanPreferencesKey("hide_password")
        val ENCRYPT_CONFIGS = booleanPreferencesKey("encrypt_configs")
        val LOG_LEVEL = stringPreferencesKey("log_level")
        val MAX_LOG_ENTRIES = intPreferencesKey("max_log_entries")
        val USER_EMAIL = stringPreferencesKey("user_email")
        val USER_NAME = stringPreferencesKey("user_name")
        val USER_GOOGLE_ID = stringPreferencesKey("user_google_id")
        val USER_AVATAR = stringPreferencesKey("user_avatar")
        val USER_TOKEN = stringPreferencesKey("user_token")
    }
}
