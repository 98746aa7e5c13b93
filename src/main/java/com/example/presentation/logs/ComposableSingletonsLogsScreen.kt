/*
 * Holds the fixed pieces of the connection logs top bar: a bold title and the back, copy, export
 * and clear icons, each with its own content description. Because each one is an object property,
 * its lambda is created only once and reused on every recomposition.
 */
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

object ComposableSingletonsLogsScreen {

    internal val title = @Composable {
        Text("Connection Logs", fontWeight = FontWeight.Bold)
    }

    internal val backIcon = @Composable {
        Icon(Icons.Default.ArrowBack, "Back")
    }

    internal val copyIcon = @Composable {
        Icon(Icons.Default.ContentCopy, "Copy Logs")
    }

    internal val shareIcon = @Composable {
        Icon(Icons.Default.Share, "Export Logs")
    }

    /**
     * The clear icon alone takes its tint from MaterialTheme, so it follows the current theme's
     * error color.
     */
    internal val clearIcon = @Composable {
        Icon(Icons.Default.ClearAll, "Clear Logs", tint = MaterialTheme.colorScheme.error)
    }
}
