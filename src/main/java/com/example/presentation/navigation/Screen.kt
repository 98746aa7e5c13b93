/*
 * Defines each navigation destination as a route string with a display title. Every route except
 * Payment is fixed, while Payment has four path placeholders that createRoute fills in.
 */
package com.example.presentation.navigation

import android.net.Uri

sealed class Screen(val route: String, val title: String) {
    data object Home : Screen("home", "Home")
    data object Accounts : Screen("accounts", "My Accounts")
    data object Profiles : Screen("profiles", "Profiles")
    data object Store : Screen("store", "Store")
    data object Payment : Screen("payment/{productId}/{durationDays}/{price}/{name}", "QRIS Checkout") {
        /**
         * Arguments fill the placeholders in the route's order. The name is URI-encoded so a space
         * or slash cannot break the path, for example "Pro Plan" becomes "Pro%20Plan".
         */
        fun createRoute(productId: String, durationDays: Int, price: Long, name: String): String {
            return "payment/$productId/$durationDays/$price/${Uri.encode(name)}"
        }
    }
    data object Settings : Screen("settings", "Settings")
    data object Logs : Screen("logs", "Logs")
    data object AppRouting : Screen("app_routing", "App Routing")
    data object DnsChanger : Screen("dns_changer", "DNS Changer")
    data object CustomPayload : Screen("custom_payload", "Custom Payload")
}
