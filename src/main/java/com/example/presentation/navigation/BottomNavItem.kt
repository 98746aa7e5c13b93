/*
 * Holds the route, title and icon for one bottom navigation entry.
 */
package com.example.presentation.navigation

import androidx.compose.ui.graphics.vector.ImageVector

data class BottomNavItem(
    val route: String,
    val title: String,
    val icon: ImageVector
)
