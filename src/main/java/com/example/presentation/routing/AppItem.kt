package com.example.presentation.routing

/**
 * An installed app as listed on the App Routing screen.
 */
data class AppItem(val appName: String, val packageName: String)
