/*
 * Shows each string the collected flow emits as a snackbar; showSnackbar suspends until dismissed,
 * so messages appear one at a time.
 */
package com.example.presentation.payment

import androidx.compose.material3.SnackbarHostState

import kotlinx.coroutines.flow.FlowCollector

class SnackbarMessageCollector(
    private val snackbarHostState: SnackbarHostState
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        snackbarHostState.showSnackbar(value)
    }
}
