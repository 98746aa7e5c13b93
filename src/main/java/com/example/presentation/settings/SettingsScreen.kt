package com.example.presentation.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.domain.model.ThemeMode
import com.example.presentation.SectionCard
import com.example.presentation.navigation.Screen
import com.example.presentation.routing.SnackbarMessageCollector

/**
 * Settings: connection values, theme, security switches, clear logs, and the entries to Logs, App
 * Routing, DNS Changer and Custom Payload. onNavigate receives the route to open.
 */
@Composable
fun SettingsScreen(viewModel: SettingsViewModel, onNavigate: (String) -> Unit) {
    val settings by viewModel.settings.collectAsState()
    val snackbarHostState = remember { SnackbarHostState() }
    LaunchedEffect(viewModel) { viewModel.userMessage.collect(SnackbarMessageCollector(snackbarHostState)) }

    // The fields restart from the stored value whenever it changes, e.g. once settings load.
    var timeout by remember(settings.connectionTimeoutSeconds) { mutableStateOf(settings.connectionTimeoutSeconds.toString()) }
    var retries by remember(settings.retryCount) { mutableStateOf(settings.retryCount.toString()) }
    var mtu by remember(settings.mtu) { mutableStateOf(settings.mtu.toString()) }

    Scaffold(snackbarHost = { SnackbarHost(snackbarHostState) }) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            SectionCard("Connection") {
                SwitchRow("Auto reconnect", settings.autoReconnect) { viewModel.updateAutoReconnect(it) }
                OutlinedTextField(timeout, { timeout = it }, label = { Text("Connection timeout (s)") })
                OutlinedTextField(retries, { retries = it }, label = { Text("Retry count") })
                OutlinedTextField(mtu, { mtu = it }, label = { Text("MTU") })
                // A field that does not hold a whole number is left unsaved.
                Button(onClick = {
                    timeout.toIntOrNull()?.let { viewModel.updateConnectionTimeout(it) }
                    retries.toIntOrNull()?.let { viewModel.updateRetryCount(it) }
                    mtu.toIntOrNull()?.let { viewModel.updateMtu(it) }
                }) { Text("Save connection settings") }
            }

            SectionCard("Theme") {
                ThemeMode.entries.forEach { mode ->
                    ChoiceRow(mode.name.lowercase().replaceFirstChar { it.uppercase() }, settings.themeMode == mode) {
                        viewModel.updateThemeMode(mode)
                    }
                }
            }

            SectionCard("Security") {
                SwitchRow("Biometric lock", settings.biometricLock) {
                    viewModel.updateSecurity(it, settings.hidePasswordInUi, settings.encryptConfigs)
                }
                SwitchRow("Hide passwords", settings.hidePasswordInUi) {
                    viewModel.updateSecurity(settings.biometricLock, it, settings.encryptConfigs)
                }
                SwitchRow("Encrypt configs", settings.encryptConfigs) {
                    viewModel.updateSecurity(settings.biometricLock, settings.hidePasswordInUi, it)
                }
            }

            SectionCard("Tools") {
                listOf(Screen.Logs, Screen.AppRouting, Screen.DnsChanger, Screen.CustomPayload).forEach { screen ->
                    OutlinedButton(onClick = { onNavigate(screen.route) }, modifier = Modifier.fillMaxWidth()) {
                        Text(screen.title)
                    }
                }
                Button(onClick = { viewModel.clearAllLogs() }, modifier = Modifier.fillMaxWidth()) { Text("Clear logs") }
            }
        }
    }
}

/**
 * A labelled switch; the whole row toggles it.
 */
@Composable
private fun SwitchRow(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .toggleable(value = checked, onValueChange = onChange),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(label, Modifier.weight(1f))
        Switch(checked = checked, onCheckedChange = null)
    }
}

/**
 * A radio choice; the whole row is clickable. Shared by the Settings, App Routing and DNS Changer
 * screens.
 */
@Composable
internal fun ChoiceRow(label: String, selected: Boolean, onClick: () -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .selectable(selected = selected, onClick = onClick),
        verticalAlignment = Alignment.CenterVertically
    ) {
        RadioButton(selected = selected, onClick = null)
        Text(label)
    }
}
