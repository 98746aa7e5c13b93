package com.example.presentation.routing

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.flow.FlowCollector

/**
 * Displays snackbar messages emitted by a flow collector.
 */
internal class SnackbarMessageCollector(
    private val snackbarHostState: SnackbarHostState,
) : FlowCollector<String> {

    /**
     * showSnackbar suspends until the snackbar is dismissed, so each later message waits its turn.
     */
    override suspend fun emit(value: String) {
        snackbarHostState.showSnackbar(value)
    }
}
