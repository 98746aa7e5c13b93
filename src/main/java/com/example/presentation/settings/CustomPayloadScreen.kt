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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.domain.model.CustomPayload
import com.example.domain.model.TunnelProfile
import com.example.domain.repository.TunnelRepository
import kotlinx.coroutines.launch

/**
 * Custom Payload: edits the default profile's payload, which the WebSocket step sends with [host]
 * and [crlf] replaced. A blank payload is shown as the standard upgrade request to start from.
 */
@Composable
fun CustomPayloadScreen(tunnelRepository: TunnelRepository) {
    val scope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }
    var profile by remember { mutableStateOf<TunnelProfile?>(null) }
    var payload by remember { mutableStateOf("") }

    LaunchedEffect(Unit) {
        profile = tunnelRepository.getDefaultProfile()
        payload = profile?.customPayload?.ifBlank { CustomPayload().rawPayload } ?: ""
    }

    Scaffold(snackbarHost = { SnackbarHost(snackbarHostState) }) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Text("Custom Payload", style = MaterialTheme.typography.titleLarge)
            Text("Profile: ${profile?.name ?: "no default profile"}")
            Text("Tokens: [host] is the server host, [crlf] a line break.")
            OutlinedTextField(
                value = payload,
                onValueChange = { payload = it },
                label = { Text("Payload") },
                modifier = Modifier.fillMaxWidth()
            )
            Button(
                onClick = {
                    profile?.let { current ->
                        scope.launch {
                            profile = current.copy(customPayload = payload)
                            tunnelRepository.saveProfile(current.copy(customPayload = payload))
                            snackbarHostState.showSnackbar("Payload saved to ${current.name}")
                        }
                    }
                },
                enabled = profile != null,
                modifier = Modifier.fillMaxWidth()
            ) { Text("Save") }
        }
    }
}
