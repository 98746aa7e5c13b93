package com.example.presentation.home

import android.app.Activity
import android.net.VpnService
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.domain.model.ConnectionStatus
import com.example.presentation.SectionCard
import com.example.service.tunnel.TunnelDiagnosticRunner

/**
 * Home: server status, public IP, the active profile with connect / disconnect, and diagnostics.
 */
@Composable
fun HomeScreen(viewModel: HomeViewModel) {
    val context = LocalContext.current
    val stats by viewModel.serverStats.collectAsState()
    val refreshing by viewModel.isRefreshingStats.collectAsState()
    val publicIp by viewModel.publicIpInfo.collectAsState()
    val profile by viewModel.activeProfile.collectAsState()
    val vpnState by viewModel.vpnState.collectAsState()
    val report by viewModel.diagnosticReport.collectAsState()
    val diagnosing by viewModel.isRunningDiagnostic.collectAsState()

    // VpnService.prepare's consent screen; on consent the active profile is connected.
    val consentLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val id = profile?.id
        if (result.resultCode == Activity.RESULT_OK && id != null) {
            viewModel.connectWithProfile(context, id)
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        SectionCard("Server Status") {
            Text(if (stats.isOnline) "Online" else "Offline", fontWeight = FontWeight.Bold)
            Text("IP: ${stats.serverIp}")
            Text("Locations: ${stats.locations.joinToString()}")
            Text("CPU: ${stats.cpuUsagePercent}%  RAM: ${stats.ramUsagePercent}%")
            Text("Latency: ${stats.latencyMs} ms")
            Text("Uptime: ${stats.uptime}")
            Text("Bandwidth: ${stats.bandwidth}")
            Row(verticalAlignment = Alignment.CenterVertically) {
                TextButton(onClick = { viewModel.loadServerStats() }, enabled = !refreshing) { Text("Refresh") }
                if (refreshing) CircularProgressIndicator(Modifier.padding(start = 8.dp))
            }
        }

        publicIp?.let { (ip, country, isp) ->
            SectionCard("Public IP") {
                Text(ip, fontWeight = FontWeight.Bold)
                Text("Country: $country")
                Text("ISP: $isp")
            }
        }

        SectionCard("Connection") {
            Text("Profile: ${profile?.let { "${it.name} (${it.server}:${it.port})" } ?: "none"}")
            Text("Status: ${vpnState.status} / ${vpnState.detailedState}")
            vpnState.errorMessage?.let {
                Text("Error [${vpnState.failedLayer ?: "-"}]: $it", color = MaterialTheme.colorScheme.error)
            }
            if (vpnState.status == ConnectionStatus.CONNECTED) {
                val s = vpnState.stats
                Text("Duration: ${s.durationSeconds}s  Ping: ${s.pingMs} ms")
                Text("Up: ${s.uploadSpeedBps} B/s (${s.totalUploadBytes} B)")
                Text("Down: ${s.downloadSpeedBps} B/s (${s.totalDownloadBytes} B)")
            }
            val busy = vpnState.status == ConnectionStatus.CONNECTED || vpnState.status == ConnectionStatus.CONNECTING
            Button(
                onClick = {
                    viewModel.toggleVpn(context) {
                        VpnService.prepare(context)?.let { consentLauncher.launch(it) }
                    }
                },
                enabled = profile != null,
                modifier = Modifier.fillMaxWidth()
            ) { Text(if (busy) "Disconnect" else "Connect") }
        }

        SectionCard("Diagnostics") {
            OutlinedButton(
                onClick = { viewModel.runConnectionDiagnostics(context) },
                enabled = profile != null && !diagnosing
            ) { Text(if (diagnosing) "Running..." else "Run Diagnostics") }
            report?.let { DiagnosticReportView(it, onClose = { viewModel.clearDiagnosticReport() }) }
        }
    }
}

@Composable
private fun DiagnosticReportView(report: TunnelDiagnosticRunner.DiagnosticReport, onClose: () -> Unit) {
    report.steps.forEach { step ->
        Text("${step.layerName}: ${step.status} ${step.details}")
    }
    Text(
        report.summary.ifBlank { "Failed layer: ${report.failedLayer}" },
        fontWeight = FontWeight.Bold,
        color = if (report.success) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.error
    )
    TextButton(onClick = onClose) { Text("Close report") }
}
