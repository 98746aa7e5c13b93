/*
 * Supplies the logs screen with entries from the shared LogRepository, filtered by level. The
 * repository's log flow is combined with the selected-filter state, so a change to either one
 * emits the list again. Clearing and exporting go straight to the repository.
 */
package com.example.presentation.logs

import androidx.lifecycle.ViewModel
import com.example.data.model.LogEntry
import com.example.data.model.LogLevel
import com.example.data.repository.LogRepository
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine

class LogsViewModel : ViewModel() {
    /**
     * Starts as null, so every level shows until setFilter is called.
     */
    private val _selectedFilter = MutableStateFlow<LogLevel?>(null)
    val selectedFilter: StateFlow<LogLevel?> = _selectedFilter.asStateFlow()

    // A null filter shows entries of every level
    val logs: Flow<List<LogEntry>> = combine(LogRepository.logs, _selectedFilter) { list, filter ->
        if (filter != null) {
            // For example, with the filter set to ERROR, only entries whose level equals ERROR are
            // kept.
            list.filter { it.level == filter }
        } else {
            list
        }
    }

    fun setFilter(level: LogLevel?) {
        _selectedFilter.value = level
    }

    fun clearLogs() {
        LogRepository.clear()
    }

    /**
     * The export text comes from the repository directly and does not depend on the selected
     * filter.
     */
    fun getExportText(): String {
        return LogRepository.exportLogsAsString()
    }
}
