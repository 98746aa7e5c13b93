package com.example.presentation.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.domain.model.DnsMode
import com.example.presentation.routing.SnackbarMessageCollector

/**
 * DNS Changer: a preset DNS pair or a custom one (primary and secondary fields, shown for CUSTOM).
 * Save stores the mode with the two custom fields, so a custom pair is kept under a preset too.
 */
@Composable
fun DnsChangerScreen(viewModel: SettingsViewModel) {
    val settings by viewModel.settings.collectAsState()
    val snackbarHostState = remember { SnackbarHostState() }
    LaunchedEffect(viewModel) { viewModel.userMessage.collect(SnackbarMessageCollector(snackbarHostState)) }

    var mode by remember(settings.dnsMode) { mutableStateOf(settings.dnsMode) }
    var primary by remember(settings.customPrimaryDns) { mutableStateOf(settings.customPrimaryDns) }
    var secondary by remember(settings.customSecondaryDns) { mutableStateOf(settings.customSecondaryDns) }

    Scaffold(snackbarHost = { SnackbarHost(snackbarHostState) }) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Text("DNS Changer", style = MaterialTheme.typography.titleLarge)
            DnsMode.entries.forEach { choice ->
                val label = if (choice == DnsMode.CUSTOM) choice.displayName else "${choice.displayName} - ${choice.primary}, ${choice.secondary}"
                ChoiceRow(label, mode == choice) { mode = choice }
            }
            if (mode == DnsMode.CUSTOM) {
                OutlinedTextField(primary, { primary = it }, label = { Text("Primary DNS") })
                OutlinedTextField(secondary, { secondary = it }, label = { Text("Secondary DNS") })
            }
            Button(
                onClick = { viewModel.updateDns(mode, primary, secondary) },
                modifier = Modifier.fillMaxWidth()
            ) { Text("Save") }
        }
    }
}
