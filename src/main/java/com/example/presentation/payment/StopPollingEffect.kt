/*
 * Stops the payment view model's polling when the Compose DisposableEffect that returned this
 * result leaves composition.
 */
package com.example.presentation.payment

import androidx.compose.runtime.DisposableEffectResult

class StopPollingEffect(
    private val viewModel: PaymentViewModel
) : DisposableEffectResult {
    override fun dispose() {
        viewModel.stopPolling()
    }
}
