/*
 * Checks the Home screen's server stats and public IP as loaded from the running stub backend.
 * When the stub's failStats flag makes the stats endpoint fail, Refresh switches to the
 * reachability fallback. That flag lives on the stub, and the After hook clears it so later tests
 * get normal stats.
 */
package com.example.presentation.home

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.MainActivity
import com.example.stubs.StoreBackendStub
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** Server status and public IP on the Home screen, against the store-backend stand-in. */
@RunWith(AndroidJUnit4::class)
class HomeServerStatusTest {

    /**
     * Created before the rule launches the activity, so the first Home load reaches the stub.
     */
    private val backend = StoreBackendStub.start()

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @After
    fun restore() {
        backend.failStats = false
    }

    private fun waitForText(text: String) = compose.waitUntil(15_000) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun showsServerStatsAndFallsBackToReachabilityOnRefresh() {
        // Both locations from the stats response, each shown as name and code in parentheses.
        waitForText("Locations: Singapore (SG), Jakarta (ID)")
        compose.onNodeWithText("IP: 127.0.0.1").assertExists()

        // With stats failing, Refresh uses the fallback. Uptime reads "Server Online" and each
        // location code carries a "-1" suffix.
        backend.failStats = true
        compose.onNodeWithText("Refresh").performClick()
        waitForText("Uptime: Server Online")
        compose.onNodeWithText("Locations: Singapore (SG-1), Jakarta (ID-1)").assertExists()
    }

    @Test
    fun showsPublicIpCountryAndIsp() {
        waitForText("Public IP")
        // The ISP line sits below the visible area, so it is scrolled to first.
        compose.onNodeWithText("ISP: Loopback").performScrollTo().assertExists()
        compose.onNodeWithText("Country: Local machine").assertExists()
    }
}
