/*
 * Starts the Compose UI edge to edge and themes it from the settings flow, so the theme changes
 * whenever the stored settings change.
 */
package com.example

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import com.example.domain.model.ThemeMode
import com.example.ui.theme.MyApplicationTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        
        val settingsRepo = RullzyeTunnelApplication.instance.settingsRepository

        setContent {
            // Until the flow first emits, settings is null, so the first frames use the dark theme
            // mode.
            val settings by settingsRepo.settingsFlow.collectAsState(initial = null)
            val themeMode = settings?.themeMode ?: ThemeMode.DARK

            MyApplicationTheme(themeMode = themeMode) {
                App()
            }
        }
    }
}
