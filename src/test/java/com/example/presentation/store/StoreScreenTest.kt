/*
 * Opens the Store tab of MainActivity and checks the catalogue served by StoreBackendStub, then
 * the free-trial flow. Each test waits on screen text with compose.waitUntil, and the trial test
 * also reads its result back from tunnelRepository. The trial needs a signed-in user, which is
 * saved into settingsRepository before the Store tab is opened.
 */
package com.example.presentation.store

import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.MainActivity
import com.example.RullzyeTunnelApplication
import com.example.stubs.StoreBackendStub
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** Catalogue and free trial on the Store screen, against the store-backend stand-in. */
@RunWith(AndroidJUnit4::class)
class StoreScreenTest {

    /**
     * Started with each test instance, before the activity rule launches MainActivity.
     */
    private val backend = StoreBackendStub.start()

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private val app get() = RullzyeTunnelApplication.instance

    /**
     * Polls for up to 15 s until some node contains the text.
     */
    private fun waitForText(text: String) = compose.waitUntil(15_000) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun catalogueLoadsAndFiltersByCategory() {
        compose.onNodeWithText("Store").performClick()
        // The first product's name shows that the catalogue has loaded.
        waitForText("SSH WebSocket Premium SG")
        compose.onNodeWithText("30 days: Rp15.000").assertExists()
        // Scrolls the one scrollable container to the VMess entry; onNode fails if more than one
        // node can scroll.
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("VMess Premium SG"))
        compose.onNodeWithText("SSH WebSocket - Jakarta").assertExists()

        // Scrolls back to the top so the category filter is on screen again before it is clicked.
        compose.onNode(hasScrollToNodeAction()).performScrollToIndex(0)
        compose.onNodeWithText("VMESS").performClick()
        compose.onNodeWithText("VMess Premium SG").assertExists()
        compose.onNodeWithText("- 3 devices").assertExists()
        // With the VMESS filter on, SSH products leave the tree entirely rather than just
        // scrolling out of view.
        compose.onNodeWithText("SSH WebSocket Premium SG").assertDoesNotExist()
    }

    @Test
    fun trialIsClaimedOnceAndItsProfileMadeDefault() {
        // A unique email per run, so the one-trial-per-user check does not fire on the first
        // claim.
        val email = "trial-${System.nanoTime()}@test.example"
        // Saves a signed-in session for that email; the claim below is made for this user.
        runBlocking { app.settingsRepository.saveUserSession(email, "Tester", "g-trial", "", "token") }
        compose.onNodeWithText("Store").performClick()
        waitForText("SSH WebSocket Premium SG")

        compose.onNodeWithText("Free trial").performClick()
        waitForText("Free trial active")
        // single() fails unless exactly one node shows a username; the text after the prefix is
        // the username to look for in the default profile.
        val username = compose.onAllNodesWithText("Username: ", substring = true).fetchSemanticsNodes().single()
            .config[androidx.compose.ui.semantics.SemanticsProperties.Text].single().text.removePrefix("Username: ")
        compose.onNodeWithText("Server: 127.0.0.1").assertExists()
        compose.onNodeWithText("Expires: 1 Hari").assertExists()
        // The default profile is replaced in the background, so the test polls until it carries
        // the trial's username.
        compose.waitUntil(15_000) { runBlocking { app.tunnelRepository.getDefaultProfile()?.username == username } }
        assertEquals("Nimbus Trial 24H (SG)", runBlocking { app.tunnelRepository.getDefaultProfile()?.name })
        // Dismissing the dialog removes the success text before the second claim.
        compose.onNodeWithText("OK").performClick()
        compose.onNodeWithText("Free trial active").assertDoesNotExist()

        // Waits until Free trial is enabled again, since a click on a disabled node would not
        // start a claim.
        compose.waitUntil(15_000) { compose.onAllNodes(hasText("Free trial") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Free trial").performClick()
        // A second claim for the same email is refused with a message that names it.
        waitForText("Trial untuk $email sudah pernah dibuat")
        compose.onNodeWithText("Trial untuk $email sudah pernah dibuat").assertExists()
    }
}
