package com.example

import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.List
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.ShoppingCart
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.example.presentation.home.HomeScreen
import com.example.presentation.home.HomeViewModel
import com.example.presentation.logs.LogsScreen
import com.example.presentation.logs.LogsViewModel
import com.example.presentation.navigation.BottomNavItem
import com.example.presentation.navigation.Screen
import com.example.presentation.profiles.ProfilesScreen
import com.example.presentation.profiles.ProfilesViewModel

private val bottomNavItems = listOf(
    BottomNavItem(Screen.Home.route, Screen.Home.title, Icons.Default.Home),
    BottomNavItem(Screen.Accounts.route, Screen.Accounts.title, Icons.Default.AccountCircle),
    BottomNavItem(Screen.Profiles.route, Screen.Profiles.title, Icons.Default.List),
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

    Scaffold(
        bottomBar = {
            NavigationBar {
                bottomNavItems.forEach { item ->
                    NavigationBarItem(
                        selected = currentRoute == item.route,
                        onClick = {
                            navController.navigate(item.route) {
                                popUpTo(navController.graph.findStartDestination().id) { saveState = true }
                                launchSingleTop = true
                                restoreState = true
                            }
                        },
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
            composable(Screen.Profiles.route) {
                ProfilesScreen(viewModel { ProfilesViewModel(app.tunnelRepository) })
            }
            composable(Screen.Logs.route) {
                LogsScreen(viewModel { LogsViewModel() }, onNavigateBack = { navController.popBackStack() })
            }
        }
    }
}
