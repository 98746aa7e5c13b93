package com.example.presentation.logs

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.ClearAll
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

/**
 * Each value is a fixed composable that reads no outside state, so it is built once here and
 * reused.
 */
object ComposableSingletonsLogsScreen {

    internal val `lambda$-262141299` = @Composable {
        Text("Connection Logs", fontWeight = FontWeight.Bold)
    }

    internal val `lambda$1549725676` = @Composable {
        Icon(Icons.Default.ArrowBack, "Back")
    }

    internal val `lambda$-115856581` = @Composable {
        Icon(Icons.Default.ContentCopy, "Copy Logs")
    }

    internal val `lambda$1313055780` = @Composable {
        Icon(Icons.Default.Share, "Export Logs")
    }

    internal val `lambda$1556592643` = @Composable {
        // Tinted with the theme error color, unlike the other icons, which keep the default tint.
        Icon(Icons.Default.ClearAll, "Clear Logs", tint = MaterialTheme.colorScheme.error)
    }
}
