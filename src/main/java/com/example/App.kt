package com.example

import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.ShoppingCart
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.example.domain.model.UserSession
import com.example.presentation.accounts.AccountsScreen
import com.example.presentation.accounts.AccountsViewModel
import com.example.presentation.home.HomeScreen
import com.example.presentation.home.HomeViewModel
import com.example.presentation.logs.LogsScreen
import com.example.presentation.logs.LogsViewModel
import com.example.presentation.navigation.BottomNavItem
import com.example.presentation.navigation.Screen
import com.example.presentation.payment.PaymentScreen
import com.example.presentation.payment.PaymentViewModel
import com.example.presentation.profiles.ProfilesScreen
import com.example.presentation.profiles.ProfilesViewModel
import com.example.presentation.routing.AppRoutingScreen
import com.example.presentation.settings.CustomPayloadScreen
import com.example.presentation.settings.DnsChangerScreen
import com.example.presentation.settings.SettingsScreen
import com.example.presentation.settings.SettingsViewModel
import com.example.presentation.store.StoreScreen
import com.example.presentation.store.StoreViewModel

private val bottomNavItems = listOf(
    BottomNavItem(Screen.Home.route, Screen.Home.title, Icons.Default.Home),
    BottomNavItem(Screen.Accounts.route, Screen.Accounts.title, Icons.Default.AccountCircle),
    BottomNavItem(Screen.Profiles.route, Screen.Profiles.title, Icons.AutoMirrored.Filled.List),
    BottomNavItem(Screen.Store.route, Screen.Store.title, Icons.Default.ShoppingCart),
    BottomNavItem(Screen.Settings.route, Screen.Settings.title, Icons.Default.Settings)
)

/**
 * Root composable: bottom navigation over the app's screens, each ViewModel built from the
 * application's repositories.
 */
@Composable
fun App() {
    val app = RullzyeTunnelApplication.instance
    val navController = rememberNavController()
    val backStackEntry by navController.currentBackStackEntryAsState()
    val currentRoute = backStackEntry?.destination?.route
    // Tabs keep their state: going to one pops back to Home and restores what it held.
    val navigateToTab: (String) -> Unit = { route ->
        navController.navigate(route) {
            popUpTo(navController.graph.findStartDestination().id) { saveState = true }
            launchSingleTop = true
            restoreState = true
        }
    }

    Scaffold(
        bottomBar = {
            NavigationBar {
                bottomNavItems.forEach { item ->
                    NavigationBarItem(
                        selected = currentRoute == item.route,
                        onClick = { navigateToTab(item.route) },
                        icon = { Icon(item.icon, contentDescription = item.title) },
                        label = { Text(item.title) }
                    )
                }
            }
        }
    ) { padding ->
        NavHost(
            navController = navController,
            startDestination = Screen.Home.route,
            modifier = Modifier.padding(padding)
        ) {
            composable(Screen.Home.route) {
                HomeScreen(viewModel { HomeViewModel(app.tunnelRepository) })
            }
            composable(Screen.Accounts.route) {
                AccountsScreen(
                    viewModel { AccountsViewModel(app.settingsRepository, tunnelRepository = app.tunnelRepository) },
                    homeViewModel = viewModel { HomeViewModel(app.tunnelRepository) },
                    onConnected = { navigateToTab(Screen.Home.route) }
                )
            }
            composable(Screen.Profiles.route) {
                ProfilesScreen(viewModel { ProfilesViewModel(app.tunnelRepository) })
            }
            composable(Screen.Logs.route) {
                LogsScreen(viewModel { LogsViewModel() }, onNavigateBack = { navController.popBackStack() })
            }
            composable(Screen.Store.route) {
                val session by app.settingsRepository.userSessionFlow
                    .collectAsState(initial = UserSession(email = "", name = "", googleId = ""))
                StoreScreen(
                    viewModel { StoreViewModel(tunnelRepository = app.tunnelRepository) },
                    userEmail = session.email,
                    onBuy = { product, option ->
                        navController.navigate(Screen.Payment.createRoute(product.id, option.days, option.price, product.name))
                    }
                )
            }
            composable(
                Screen.Payment.route,
                arguments = listOf(
                    navArgument("productId") { type = NavType.StringType },
                    navArgument("durationDays") { type = NavType.IntType },
                    navArgument("price") { type = NavType.LongType },
                    navArgument("name") { type = NavType.StringType }
                )
            ) { entry ->
                val args = requireNotNull(entry.arguments)
                val session by app.settingsRepository.userSessionFlow
                    .collectAsState(initial = UserSession(email = "", name = "", googleId = ""))
                PaymentScreen(
                    viewModel { PaymentViewModel(tunnelRepository = app.tunnelRepository) },
                    productId = args.getString("productId").orEmpty(),
                    durationDays = args.getInt("durationDays"),
                    price = args.getLong("price"),
                    name = args.getString("name").orEmpty(),
                    userEmail = session.email
                )
            }
            composable(Screen.Settings.route) {
                SettingsScreen(viewModel { SettingsViewModel(app.settingsRepository) }, onNavigate = { navController.navigate(it) })
            }
            composable(Screen.AppRouting.route) {
                AppRoutingScreen(viewModel { SettingsViewModel(app.settingsRepository) })
            }
            composable(Screen.DnsChanger.route) {
                DnsChangerScreen(viewModel { SettingsViewModel(app.settingsRepository) })
            }
            composable(Screen.CustomPayload.route) {
                CustomPayloadScreen(app.tunnelRepository)
            }
        }
    }
}
