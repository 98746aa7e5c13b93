package com.example.presentation.routing

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.referentialEqualityPolicy
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.example.domain.model.AppRoutingMode
import com.example.presentation.settings.ChoiceRow
import com.example.presentation.settings.SettingsViewModel

/**
 * App Routing: which apps go through the tunnel (all, only the selected ones, or all but the
 * selected ones), picked from the installed apps. Save stores the mode and the selection.
 */
@Composable
fun AppRoutingScreen(viewModel: SettingsViewModel) {
    val context = LocalContext.current
    val settings by viewModel.settings.collectAsState()
    val snackbarHostState = remember { SnackbarHostState() }
    LaunchedEffect(viewModel) { viewModel.userMessage.collect(SnackbarMessageCollector(snackbarHostState)) }

    val apps = remember {
        val pm = context.packageManager
        pm.getInstalledApplications(0)
            .map { AppItem(pm.getApplicationLabel(it).toString(), it.packageName) }
            .sortedBy { it.appName.lowercase() }
    }
    var mode by remember(settings.appRoutingMode) { mutableStateOf(settings.appRoutingMode) }
    // PackageToggleAction and AppSelectionRow change the held set in place, then assign a copy.
    // Under the default structural policy that copy equals the changed set and goes unseen, so
    // the state compares by reference.
    val selectedPackages = remember {
        mutableStateOf<MutableSet<String>>(HashSet(settings.routedPackages), referentialEqualityPolicy())
    }
    // Takes the stored selection once it loads (or changes), replacing unsaved picks.
    LaunchedEffect(settings.routedPackages) { selectedPackages.value = HashSet(settings.routedPackages) }

    Scaffold(snackbarHost = { SnackbarHost(snackbarHostState) }) { padding ->
        Column(Modifier.fillMaxSize().padding(padding).padding(16.dp)) {
            Text("App Routing", style = MaterialTheme.typography.titleLarge)
            AppRoutingMode.entries.forEach { choice ->
                ChoiceRow(choice.displayName, mode == choice) { mode = choice }
            }
            Button(
                onClick = { viewModel.updateAppRouting(mode, selectedPackages.value) },
                modifier = Modifier.fillMaxWidth()
            ) { Text("Save") }
            LazyColumn(Modifier.weight(1f)) {
                // The helpers read the key and content type from the app at each index.
                @Suppress("UNCHECKED_CAST")
                items(
                    count = apps.size,
                    key = ItemKeyLambda({ (it as AppItem).packageName }, apps) as (Int) -> Any,
                    contentType = ItemContentTypeLambda(NullItemLambda, apps)
                ) { index ->
                    val app = apps[index]
                    val isChecked = app.packageName in selectedPackages.value
                    Column(Modifier.clickable(onClick = PackageToggleAction(isChecked, app, selectedPackages))) {
                        AppSelectionRow(isChecked, selectedPackages, app)
                    }
                }
            }
        }
    }
}
