/*
 * Drives the Profiles tab of MainActivity as a user would. It creates, edits, duplicates, sets
 * default and deletes profiles, exports to the clipboard and a share chooser, and imports from
 * pasted text or a picked file. Cards are found by test tags of the form profile:<name> and
 * brought into view with the list's scroll-to-node action. Stored values are then read from the
 * repository. Names carry P9, P10 or P11 prefixes so each test finds only its own profiles. The
 * After hook resets the security flags that the create test changes.
 */
package com.example.presentation.profiles

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.MainActivity
import com.example.RullzyeTunnelApplication
import com.example.domain.model.ProtocolType
import com.example.domain.model.TunnelProfile
import com.example.stubs.StoreBackendStub
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File

/** Profile list and edits, export and import from the Profiles screen, as a user would. */
@RunWith(AndroidJUnit4::class)
// Height only: a wider window makes a dialog holding a text field never idle under Robolectric.
@Config(qualifiers = "h891dp")
class ProfilesScreenTest {

    /**
     * Started before the rule launches the activity.
     */
    private val backend = StoreBackendStub.start()

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private val app get() = RullzyeTunnelApplication.instance
    private val repository get() = app.tunnelRepository

    @After
    fun restoreSettings() = runBlocking { app.settingsRepository.updateSecuritySettings(false, false, true) }

    private fun waitFor(condition: () -> Boolean) = compose.waitUntil(15_000, condition)

    private fun waitForText(text: String) = waitFor {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Finds the profile by exact name in the current list, or returns null when it is absent.
     */
    private fun profile(name: String) = runBlocking { repository.getAllProfiles().first() }.find { it.name == name }

    private fun openProfiles() {
        compose.onNodeWithText("Profiles").performClick()
        waitForText("New Profile")
    }

    private fun card(name: String) = hasTestTag("profile:$name")

    /** Scrolls the list to the card, waiting for the list to show it. */
    private fun scrollToCard(name: String) = waitFor {
        // performScrollToNode throws while the card is not yet in the list. runCatching turns each
        // failed try into false, so the wait retries until the card shows or 15 s pass.
        runCatching { compose.onNode(hasScrollToNodeAction()).performScrollToNode(card(name)) }.isSuccess
    }

    private fun onCard(name: String, action: String) {
        scrollToCard(name)
        // Every card has the same buttons, so the action text is matched only inside this card.
        compose.onNode(hasText(action) and hasAnyAncestor(card(name))).performClick()
    }

    /** The name on the top card once the list is scrolled to its start. */
    private fun firstCard(): String {
        compose.onNode(hasScrollToNodeAction()).performScrollToIndex(0)
        val isCard = SemanticsMatcher("card") { it.config.getOrNull(SemanticsProperties.TestTag)?.startsWith("profile:") == true }
        // After scrolling to index 0, the card with the smallest top bound is the one shown first.
        return compose.onAllNodes(isCard).fetchSemanticsNodes().minBy { it.boundsInRoot.top }
            .config[SemanticsProperties.TestTag].removePrefix("profile:")
    }

    /**
     * Each pair is a field label and its new text. Replacement overwrites whatever the field held.
     */
    private fun fill(vararg fields: Pair<String, String>) = fields.forEach { (label, value) ->
        compose.onNodeWithText(label).performScrollTo().performTextReplacement(value)
    }

    /** Saves the edit dialog and waits for it to close. */
    private fun save() {
        compose.onNodeWithText("Save").performClick()
        // The dialog has closed once no Save text remains.
        waitFor { compose.onAllNodesWithText("Save").fetchSemanticsNodes().isEmpty() }
    }

    private fun clipboardText() = (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
        .primaryClip?.getItemAt(0)?.text?.toString()

    @Test
    fun createsEditsDuplicatesSetsDefaultAndDeletesProfiles() {
        // Turns the middle flag on, so the password field masks its input.
        runBlocking { app.settingsRepository.updateSecuritySettings(false, true, true) }
        openProfiles()

        compose.onNodeWithText("New Profile").performClick()
        fill("Name" to "P9 Alpha", "Server" to "alpha.test", "Port" to "8443", "Password" to "alpha-pass")
        // "alpha-pass" has ten characters, so masking shows ten bullets and the plain text never
        // appears.
        waitFor { compose.onAllNodes(hasText("\u2022".repeat(10))).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("alpha-pass").assertDoesNotExist()
        // The protocol starts as SSH WebSocket and is switched to VMess from its menu.
        compose.onNodeWithText("Protocol: SSH WebSocket").performClick()
        compose.onNodeWithText("VMess").performClick()
        save()
        compose.onNodeWithText("New Profile").performClick()
        fill("Name" to "P9 Beta", "Server" to "beta.test")
        save()

        onCard("P9 Alpha", "Edit")
        fill("Path" to "/ws", "MTU" to "1400", "Custom payload" to "GET / HTTP/1.1[crlf][crlf]")
        // Clicking TLS flips it, and the stored value checked below is false.
        compose.onNodeWithText("TLS").performScrollTo().performClick()
        save()
        // Saving is asynchronous, so the test waits until the repository holds the new path before
        // reading the rest.
        waitFor { profile("P9 Alpha")?.path == "/ws" }
        val alpha = profile("P9 Alpha")!!
        assertEquals(listOf(ProtocolType.VMESS, "alpha.test", 8443, "alpha-pass", 1400, false, "GET / HTTP/1.1[crlf][crlf]"),
            listOf(alpha.protocol, alpha.server, alpha.port, alpha.password, alpha.mtu, alpha.tls, alpha.customPayload))
        scrollToCard("P9 Alpha")
        // The card subtitle shows the protocol label, then server:port.
        compose.onNodeWithText("VMess - alpha.test:8443").assertExists()

        onCard("P9 Alpha", "Duplicate")
        // Duplicate adds a card whose name ends in " (Copy)".
        scrollToCard("P9 Alpha (Copy)")

        // The list puts the default first, then the rest by name.
        assertNotEquals("P9 Beta", firstCard())
        onCard("P9 Beta", "Set default")
        // After Set default, Beta's card moves to the top and shows the Default label.
        waitFor { firstCard() == "P9 Beta" }
        compose.onNode(hasText("Default") and hasAnyAncestor(card("P9 Beta"))).assertExists()

        onCard("P9 Alpha (Copy)", "Delete")
        // Deletion must show in both storage and the list before the message is checked.
        waitFor { profile("P9 Alpha (Copy)") == null && compose.onAllNodes(card("P9 Alpha (Copy)")).fetchSemanticsNodes().isEmpty() }
        waitForText("Profile deleted.")
    }

    @Test
    fun exportsToClipboardAndShareIntent() {
        // Saved straight into the repository, so its card is there when the screen opens.
        runBlocking { repository.saveProfile(TunnelProfile(name = "P10 Export", server = "export.test")) }
        openProfiles()
        onCard("P10 Export", "Export")
        waitForText("Profile exported (.rztunnel encrypted).")

        val text = clipboardText()!!
        // The export text carries the marker key of the encrypted wrapper.
        assertTrue(text.contains("rztunnel_encrypted"))
        // Robolectric records the chooser instead of showing it. The chooser wraps an ACTION_SEND
        // of the same text as text/plain.
        val chooser = shadowOf(compose.activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(listOf(Intent.ACTION_SEND, "text/plain", text), listOf(send.action, send.type, send.getStringExtra(Intent.EXTRA_TEXT)))
    }

    @Test
    fun importsPastedTextAndOpenedFileAndReportsBadText() {
        // Builds the encrypted export of a profile that is never saved, so the profile can reach
        // the list only through import.
        val exported = { name: String -> runBlocking { repository.exportProfileToJson(TunnelProfile(name = name, server = "import.test"), true) } }
        openProfiles()

        compose.onNodeWithText("Import Text").performClick()
        compose.onNodeWithText("Exported text").performTextReplacement(exported("P11 Pasted"))
        compose.onNodeWithText("Import").performClick()
        waitForText("Imported profile 'P11 Pasted' successfully.")
        scrollToCard("P11 Pasted")

        val file = File.createTempFile("profile", ".rztunnel").apply { writeText(exported("P11 From File")) }
        compose.onNodeWithText("Open File").performClick()
        val activity = shadowOf(compose.activity)
        // Open File starts ACTION_OPEN_DOCUMENT for a result. The test answers with RESULT_OK and
        // the URI of a temp file holding an export.
        val pick = activity.nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.action)
        activity.receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        waitForText("Imported profile 'P11 From File' successfully.")
        scrollToCard("P11 From File")

        compose.onNodeWithText("Import Text").performClick()
        // Text that is not an export must bring the failure message instead of a new profile.
        compose.onNodeWithText("Exported text").performTextReplacement("not a profile")
        compose.onNodeWithText("Import").performClick()
        waitForText("Import failed: ")
    }
}
