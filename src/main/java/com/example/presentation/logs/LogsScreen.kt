/*
 * Shows log entries in a dark, scrolling terminal-style panel, with a row of level filter chips
 * above it and copy, share and clear actions in the top bar. LogsScreen collects the view model's
 * logs and selected filter as Compose state and passes them down through LogsBody to LogFilterBar
 * and LogEntryRow. Chip clicks and the clear action call back into the view model, and the screen
 * redraws from the collected state. Copy and share both take their text from getExportText, so
 * exported text comes from the view model rather than from the rendered rows.
 */
package com.example.presentation.logs

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.model.LogEntry
import com.example.data.model.LogLevel
import com.example.data.repository.LogRepository
import kotlinx.coroutines.launch

/**
 * Fixed dark fill for the log panel, independent of the theme's background color, so the panel
 * stays dark under any color scheme.
 */
private val TerminalBackground = Color(0xFF060A14)

/**
 * Real-time terminal-style logs & telemetry display. Provides filters and export options.
 */
@Composable
fun LogsScreen(
    viewModel: LogsViewModel,
    onNavigateBack: () -> Unit
) {
    val context = LocalContext.current
    // With an empty initial value, the first frame shows the empty-state message until the flow
    // emits its first list.
    val logs by viewModel.logs.collectAsState(initial = emptyList())
    val selectedFilter by viewModel.selectedFilter.collectAsState()

    // Created here and passed down, so the auto-scroll effect and the LazyColumn drive the same
    // scroll position.
    val listState = rememberLazyListState()
    // Click callbacks are not suspend contexts, so this composition-bound scope is what lets the
    // copy action call the suspending showSnackbar.
    val coroutineScope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }

    // Auto-scroll to latest log entry when new logs are added
    LaunchedEffect(logs.size) {
        // The effect is keyed on the count, so it reruns whenever the size changes, whether it
        // grows or shrinks, but not when entries are replaced at the same count. The guard avoids
        // scrolling to index -1 on an empty list. With 5 logs it scrolls to index 4.
        if (logs.isNotEmpty()) {
            listState.animateScrollToItem(logs.size - 1)
        }
    }

    // The Scaffold's content padding is forwarded to LogsBody, which keeps the filter row and
    // panel below the top bar.
    Scaffold(
        topBar = {
            LogsTopBar(
                onNavigateBack = onNavigateBack,
                onCopy = {
                    val allLogs = viewModel.getExportText()
                    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    clipboard.setPrimaryClip(ClipData.newPlainText("Vexora Logs", allLogs))
                    coroutineScope.launch { snackbarHostState.showSnackbar("Logs copied") }
                },
                onShare = {
                    val allLogs = viewModel.getExportText()
                    val sendIntent = Intent(Intent.ACTION_SEND)
                    sendIntent.type = "text/plain"
                    sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Vexora Tunnel Logs")
                    sendIntent.putExtra(Intent.EXTRA_TEXT, allLogs)
                    context.startActivity(Intent.createChooser(sendIntent, "Export Logs"))
                },
                onClear = { viewModel.clearLogs() },
            )
        },
        snackbarHost = { SnackbarHost(snackbarHostState) },
        containerColor = MaterialTheme.colorScheme.background
    ) { padding ->
        LogsBody(padding, viewModel, logs, selectedFilter, listState)
    }
}

@Composable
private fun LogsTopBar(
    onNavigateBack: () -> Unit,
    onCopy: () -> Unit,
    onShare: () -> Unit,
    onClear: () -> Unit,
) = TopAppBar(
    title = { LogsTitle() },
    navigationIcon = {
        IconButton(onClick = onNavigateBack) { BackIcon() }
    },
    actions = { LogsActions(onCopy, onShare, onClear) },
    colors = TopAppBarDefaults.topAppBarColors(
        containerColor = MaterialTheme.colorScheme.background,
        titleContentColor = MaterialTheme.colorScheme.onBackground
    )
)

@Composable
private fun LogsTitle(): Unit = ComposableSingletonsLogsScreen.title()

@Composable
private fun BackIcon(): Unit = ComposableSingletonsLogsScreen.backIcon()

@Composable
private fun RowScope.LogsActions(
    onCopy: () -> Unit,
    onShare: () -> Unit,
    onClear: () -> Unit
) {
    // The actions appear in the order copy, share, clear. Clear calls viewModel.clearLogs straight
    // away, with no confirmation step.
    IconButton(onClick = onCopy) { CopyIcon() }
    IconButton(onClick = onShare) { ShareIcon() }
    IconButton(onClick = onClear) { ClearIcon() }
}

@Composable
private fun CopyIcon(): Unit = ComposableSingletonsLogsScreen.copyIcon()

@Composable
private fun ShareIcon(): Unit = ComposableSingletonsLogsScreen.shareIcon()

@Composable
private fun ClearIcon(): Unit = ComposableSingletonsLogsScreen.clearIcon()

@Composable
private fun LogsBody(
    padding: PaddingValues,
    viewModel: LogsViewModel,
    logs: List<LogEntry>,
    selectedFilter: LogLevel?,
    listState: LazyListState,
): Unit = Column(
    modifier = Modifier
        .fillMaxSize()
        .padding(padding)
        .padding(horizontal = 14.dp)
) {
    // The filter row takes its natural height, and the panel below takes the rest of the column
    // through weight(1f).
    LogFilterBar(viewModel, logs, selectedFilter)

    // Main terminal scroll screen
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .weight(1f)
            .clip(RoundedCornerShape(12.dp))
            .background(TerminalBackground)
            .border(1.dp, MaterialTheme.colorScheme.outline.copy(alpha = 0.4f), RoundedCornerShape(12.dp))
            .padding(8.dp),
        contentAlignment = Alignment.TopStart
    ) {
        // When the list is empty, no LazyColumn is composed, so listState has no items to scroll
        // to. This matches the guard in the auto-scroll effect.
        if (logs.isEmpty()) {
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text(
                    text = "No logs recorded yet.\nConnect or start VPN service to see telemetry.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall.copy(fontFamily = FontFamily.Monospace)
                )
            }
        } else {
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                state = listState,
                contentPadding = PaddingValues(bottom = 16.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                // Rows are keyed by id so they keep their identity as entries arrive. Ids must be
                // unique within the list, because LazyColumn rejects duplicate keys.
                items(logs, key = { it.id }) { log -> LogEntryRow(log) }
            }
        }
    }

    // Leaves a fixed gap between the bottom of the panel and the screen edge.
    Spacer(Modifier.height(10.dp))
}

@Composable
private fun LogFilterBar(
    viewModel: LogsViewModel,
    logs: List<LogEntry>,
    selectedFilter: LogLevel?,
): Unit = LazyRow(
    modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
    horizontalArrangement = Arrangement.spacedBy(8.dp)
) {
    // ALL is a separate chip because it maps to a null filter. It is selected exactly when
    // selectedFilter is null, and clicking it is the only way back to no filter.
    item {
        FilterChip(
            selected = selectedFilter == null,
            onClick = { viewModel.setFilter(null) },
            // The count is of every entry, whatever filter is selected.
            label = { Text("ALL (${LogRepository.logs.collectAsState().value.size})") },
            colors = FilterChipDefaults.filterChipColors(
                selectedContainerColor = MaterialTheme.colorScheme.primary,
                selectedLabelColor = Color.Black
            )
        )
    }
    // Adds one chip per LogLevel entry, in declaration order, so a new level gets a chip without
    // any change here.
    items(LogLevel.entries) { level ->
        LogLevelChip(level, selectedFilter, viewModel)
    }
}

@Composable
private fun LogLevelChip(
    level: LogLevel,
    selectedFilter: LogLevel?,
    viewModel: LogsViewModel,
): Unit = FilterChip(
    selected = selectedFilter == level,
    onClick = { viewModel.setFilter(level) },
    label = { Text(level.name) }
)

/**
 * Renders a single log line in a terminal format.
 */
@Composable
private fun LogEntryRow(log: LogEntry) {
    // The row text comes only from LogEntry.toDisplayString(), so changing that format changes
    // every displayed line.
    val formattedText = log.toDisplayString()
    // A fixed light gray chosen for the dark panel rather than a theme color. The monospace font
    // at a small size keeps the fields of successive lines aligned.
    Text(
        text = formattedText,
        color = Color(0xFFE0E0E0),
        style = MaterialTheme.typography.bodySmall.copy(
            fontFamily = FontFamily.Monospace,
            fontSize = 10.sp,
            lineHeight = 14.sp
        )
    )
}
